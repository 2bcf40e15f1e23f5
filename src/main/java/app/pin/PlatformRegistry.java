package app.pin;

import app.digitalio.PinStateListener;

import com.efiAnalytics.iopins.config.PinConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded pin platforms. A platform is known by the name it was added under (the platform id,
 * also its name) and has one connector, its provider's own platform id.
 */
public class PlatformRegistry {

    private static PlatformRegistry instance = null;

    private final Map<String, PinProvider> providers = new LinkedHashMap<>();

    public static synchronized PlatformRegistry getInstance() {
        if (instance == null) {
            instance = new PlatformRegistry();
        }
        return instance;
    }

    public synchronized void addProvider(String platformId, PinProvider provider) {
        providers.put(platformId, provider);
    }

    public synchronized List<String> getPlatformIds() {
        return new ArrayList<>(providers.keySet());
    }

    public List<String> getPlatformNames() {
        return getPlatformIds();
    }

    public synchronized List<String> getConnectorIds(String platformId) {
        PinProvider provider = platformId == null ? null : providers.get(platformId);
        return provider == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(provider.getPlatformId()));
    }

    public List<String> getPlatformVariants(String platformName) {
        return getConnectorIds(platformName);
    }

    public synchronized boolean isPlatformId(String platformId) {
        return providers.containsKey(platformId);
    }

    public synchronized boolean isConnectorId(String connectorId) {
        for (PinProvider provider : providers.values()) {
            if (provider.getPlatformId().equals(connectorId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized PlatformInfo getPlatform(String platformName) {
        PinProvider provider = providers.get(platformName);
        return provider == null ? null : provider.getAttributes();
    }

    /**
     * The pin layout of one connector of a platform, empty when the platform has no such connector.
     */
    public List<PinDescriptor> getPinDescriptors(String platformName, String connectorId) throws PinException {
        PinProvider provider = getProvider(platformName, connectorId);
        List<PinDescriptor> pins = provider == null ? null : provider.getPins();
        return pins == null ? new ArrayList<>() : new ArrayList<>(pins);
    }

    public List<PinDescriptor> getPinDescriptors(PinFilter filter) throws PinException {
        return getPins(filter);
    }

    /**
     * The pins of every platform that the filter accepts (all of them for a null filter).
     */
    public List<PinDescriptor> getPins(PinFilter filter) throws PinException {
        List<PinDescriptor> result = new ArrayList<>();
        for (PinProvider provider : providers()) {
            List<PinDescriptor> pins = provider.getPins();
            if (pins != null) {
                for (PinDescriptor pin : pins) {
                    if (filter == null || filter.accepts(pin)) {
                        result.add(pin);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The named pin; a null platform or connector id matches any. Null when there is no such pin.
     */
    public PinDescriptor findPin(String platformId, String connectorId, String pinName) throws PinAccessException {
        if (pinName == null) {
            return null;
        }
        for (Map.Entry<String, PinProvider> e : entries()) {
            PinProvider provider = e.getValue();
            if ((platformId == null || platformId.equals(e.getKey()))
                    && (connectorId == null || connectorId.equals(provider.getPlatformId()))) {
                try {
                    PinDescriptor pin = provider.findPin(pinName);
                    if (pin != null) {
                        return pin;
                    }
                } catch (PinException ex) {
                    throw new PinAccessException(ex.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    /**
     * Provisions the configured pin as a digital input that reports its levels to the listener.
     */
    public PinDescriptor openDigitalInput(PinConfiguration config, PinStateListener listener) throws PinAccessException {
        PinDescriptor pin = openPin(config, PinOption.DIGITAL_INPUT);
        try {
            providerOf(pin).provisionInput(pin, config, listener);
        } catch (PinException e) {
            throw new PinAccessException(e.getLocalizedMessage());
        }
        return pin;
    }

    /**
     * Provisions the configured pin as a digital output at its initial state.
     */
    public PinHandle openDigitalOutput(PinConfiguration config, PinStateListener listener) throws PinAccessException {
        PinDescriptor pin = openPin(config, PinOption.DIGITAL_OUTPUT);
        try {
            return new PinHandle(providerOf(pin).provisionOutput(pin, config, listener), config, pin);
        } catch (PinException e) {
            throw new PinAccessException(e.getLocalizedMessage());
        }
    }

    /**
     * Releases a pin opened by openDigitalInput or openDigitalOutput.
     */
    public void releasePin(PinDescriptor pin) {
        providerOf(pin).release(pin);
    }

    /**
     * Releases the pins of a platform's connector, leaving its outputs at their shutdown states.
     */
    public void resetPin(String platformId, String connectorId) throws PinException {
        PinProvider provider = getProvider(platformId, connectorId);
        if (provider == null) {
            throw new PinAccessException("No connector " + connectorId + " on platform " + platformId);
        }
        provider.shutdown();
    }

    private PinDescriptor openPin(PinConfiguration config, PinOption mode) throws PinAccessException {
        PinDescriptor pin = findPin(config.getPlatformId(), config.getConnectorId(), config.getLogicalName());
        if (pin == null) {
            throw new PinAccessException("No pin " + config.getLogicalName() + " on connector " + config.getConnectorId());
        }
        if (!pin.getSupportedModes().contains(mode)) {
            throw new PinAccessException("Pin " + pin.getName() + " does not support " + mode.getModeName());
        }
        return pin;
    }

    private synchronized PinProvider providerOf(PinDescriptor pin) {
        return providers.get(pin.getProviderName());
    }

    private synchronized PinProvider getProvider(String platformId, String connectorId) {
        PinProvider provider = platformId == null ? null : providers.get(platformId);
        return provider != null && provider.getPlatformId().equals(connectorId) ? provider : null;
    }

    private synchronized List<PinProvider> providers() {
        return new ArrayList<>(providers.values());
    }

    private synchronized List<Map.Entry<String, PinProvider>> entries() {
        return new ArrayList<>(providers.entrySet());
    }
}
