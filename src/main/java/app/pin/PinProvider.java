package app.pin;

import app.digitalio.PinStateListener;

import com.efiAnalytics.iopins.config.PinConfiguration;

import java.util.List;

/**
 * A pin hardware plug-in: lists its pins and provisions them as digital inputs or outputs.
 */
public interface PinProvider {

    String getPlatformId();

    List<PinDescriptor> getPins() throws PinException;

    PinDescriptor findPin(String pinName) throws PinException;

    PlatformInfo getAttributes();

    void provisionInput(PinDescriptor pin, PinConfiguration configuration, PinStateListener stateListener) throws PinException;

    PinOutput provisionOutput(PinDescriptor pin, PinConfiguration configuration, PinStateListener stateListener) throws PinException;

    /**
     * Releases one provisioned pin and its listener, leaving its level as it is.
     */
    void release(PinDescriptor pin);

    void shutdown();
}
