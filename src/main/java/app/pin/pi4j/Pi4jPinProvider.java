/*
 * Exposes the Pi4J GPIO library as a PinProvider. getPins lazily builds the Raspberry Pi header
 * table, binds each named entry to its Pi4J pin and indexes it by name; findPin reads that index.
 * provisionInput and provisionOutput turn a descriptor plus its PinConfiguration into a
 * provisioned Pi4J pin, attach a listener that forwards level changes, and record a PinHandle
 * keyed by pin name, which release removes. shutdown hands the configured shutdown options to the
 * Pi4J controller.
 */
package app.pin.pi4j;

import app.digitalio.PinStateListener;
import app.pin.PinDescriptor;
import app.pin.PinException;
import app.pin.PinOutput;
import app.pin.PinProvider;
import app.pin.PlatformInfo;

import util.AppLog;

import com.efiAnalytics.iopins.config.PinConfiguration;
import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiGpioProvider;
import com.pi4j.io.gpio.RaspiPinNumberingScheme;
import com.pi4j.platform.Platform;
import com.pi4j.platform.PlatformManager;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * PinProvider implementation using Pi4J library.
 */
public class Pi4jPinProvider implements PinProvider {


    /**
     * Every Pi4J pin of the detected platform, sorted by name number; filled by getPins.
     */
    Pin[] pins = null;
    /**
     * Name index of the header descriptors; getPins and findPin use its emptiness to decide
     * whether the table still has to be built.
     */
    final HashMap<String, PinDescriptor> pinsByName = new HashMap<>();
    /**
     * Header descriptors in position order 1 to 40; null until built, and built only on a
     * Raspberry Pi.
     */
    List connectorPins = null;
    /**
     * Detected once in the constructor and used for every platform check.
     */
    Platform platform;
    Pi4jPlatformInfo attributes = new Pi4jPlatformInfo();
    /**
     * PinHandle for each provisioned pin, keyed by pin name; provisioning the same name again
     * replaces the entry.
     */
    Map handles = new HashMap();

    public Pi4jPinProvider() {
        this.platform = PlatformManager.getPlatform();
    }

    @Override
    public String getPlatformId() {
        return platform.getId();
    }

    @Override
    @SneakyThrows
    public List getPins() {
        try {
            String id = platform.getId();
            // The table is built only once. On a platform other than the Raspberry Pi the index
            // stays empty, so each call repeats allPins and returns the still-null header list.
            if (pinsByName.isEmpty()){
                if (id.equals(Platform.RASPBERRYPI.getId())) {
                    // Installed before the pin lookups below so that GPIO numbers follow Broadcom
                    // numbering, the same scheme as the RaspiBcmPin names that PinRegistry
                    // resolves on this platform.
                    GpioFactory.setDefaultProvider(new RaspiGpioProvider(RaspiPinNumberingScheme.BROADCOM_PIN_NUMBERING));
                }

                pins = PinRegistry.allPins();
                if (id.equals(Platform.RASPBERRYPI.getId())) {
                    connectorPins = buildRaspberryPiPins();
                    for (Object o : connectorPins) {
                        PinDescriptor pin = (PinDescriptor) o;
                        pinsByName.put(pin.getName(), pin);
                    }
                }
            }

            return connectorPins;
        } catch(Error e){
            // A missing WiringPi native dependency shows up as an Error, not an Exception
            throw new PinException(e.getLocalizedMessage() + "\nWiringPi is required! \nIs WiringPi installed on this install?");
        }
    }

    @Override
    public PinDescriptor findPin(String pinName) {
        // A lookup before any getPins call builds the table first; names not in the table give
        // null.
        if (pinsByName.isEmpty()){
            getPins();
        }

        return pinsByName.get(pinName);
    }

    /*
        Builds the 40 header pins of a Raspberry Pi: header position, GPIO name (null for power and
        ground pins) and description.
     */
    private List buildRaspberryPiPins() {
        List pins = new ArrayList();

        pins.add(new Pi4jPinInfo(getPlatformId(), 1, null, "3.3 VDC"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 2, null, "5 VDC"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 3, "GPIO 2", "SDA1 (I2C)"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 4, null, "5 VDC"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 5, "GPIO 3", "SCL1 (I2C)"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 6, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 7, "GPIO 4", "GPCLK0"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 8, "GPIO 14", "UART TxD"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 9, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 10,"GPIO 15", "UART RxD"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 11, "GPIO 17", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 12, "GPIO 18", "PCM_CLK/PWM0"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 13, "GPIO 27", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 14, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 15, "GPIO 22", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 16, "GPIO 23", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 17, null, "3.3 VDC"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 18, "GPIO 24", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 19, "GPIO 10", "MOSI (SPI)"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 20, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 21, "GPIO 9", "MISO (SPI)"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 22, "GPIO 25", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 23, "GPIO 11", "SCLK (SPI)"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 24, "GPIO 8", "CE0 (SPI)"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 25, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 26, "GPIO 7", "CE1 (SPI)"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 27, null, "SDA0 I2C ID EEPROM"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 28, null, "SCL0 I2C ID EEPROM"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 29, "GPIO 5", "GPCLK1"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 30, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 31, "GPIO 6", "GPCL2"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 32, "GPIO 12", "PWM0"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 33, "GPIO 13", "PWM1"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 34, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 35, "GPIO 19", "PCM_FS/PWM1"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 36, "GPIO 16", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 37, "GPIO 26", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 38, "GPIO 20", ""));
        pins.add(new Pi4jPinInfo(getPlatformId(), 39, null, "Ground"));
        pins.add(new Pi4jPinInfo(getPlatformId(), 40, "GPIO 21", "PCM_DOUT"));

        //Late binding
        Iterator it = pins.iterator();
        while (it.hasNext()){
            // Binding runs after the whole list exists. Each entry whose name Pi4J knows gets its
            // Pi4J pin, and the others stay unbound.
            this.registerPin((Pi4jPinInfo)(it.next()));
        }
        return pins;
    }

    private void registerPin(Pi4jPinInfo pin) {
        //Bind Pi4J Pin object by Pin (PinInfo) Name
        String name = pin.getName();
        // Power, ground and EEPROM entries have no name and are never bound, so they report no
        // supported modes.
        if (name != null) {
            Pin nativePin = PinRegistry.findPinByName(name);
            if (nativePin == null){
                //We have a pi4j GPIO Name That is not supported.
            } else {
                PinRegistry.bindPinInfo(nativePin, pin);
            }
        }
    }

    @Override
    public PlatformInfo getAttributes() {
        return this.attributes;
    }

    @Override
    public void provisionInput(PinDescriptor pin, PinConfiguration configuration, PinStateListener stateListener) {
        GpioController gpio
                = GpioFactory.getInstance();
        Pi4jPinInfo info = (Pi4jPinInfo) pin;

        PinPullResistance resistance = null;
        // A configured resistance must be the exact name of a Pi4J PinPullResistance constant,
        // such as 'PULL_DOWN', or valueOf throws IllegalArgumentException; a null or empty value
        // falls back to pull-up below.
        if (configuration.getAssignedPinResistance() != null && !configuration.getAssignedPinResistance().isEmpty()) {
            resistance = PinPullResistance.valueOf(configuration.getAssignedPinResistance());
        }
        if (resistance == null){
           resistance = PinPullResistance.PULL_UP;
        }

        // Provisioning uses the Pi4J pin bound during getPins; the cast above needs a Pi4jPinInfo,
        // or it throws ClassCastException.
        GpioPinDigitalInput input = gpio.provisionDigitalInputPin(info.getPin(), resistance);
        AppLog.debug("Successfully provisioned Ditital input [" +  input.toString() + "] with pull resistance: " +  resistance);

        // With a configured state, such as 'HIGH', the pin is unexported and set to that state
        // when the controller shuts down; without one it is only unexported. The text must name a
        // Pi4J PinState constant.
        if (configuration.getShutdownPinState() != null && !configuration.getShutdownPinState().isEmpty()) {
            PinState shutdownState = PinState.valueOf(configuration.getShutdownPinState());
            input.setShutdownOptions(Boolean.TRUE, shutdownState);
        } else{
            input.setShutdownOptions(Boolean.TRUE);
        }

        PinStateChangeListener listener = new PinStateChangeListener(pin, stateListener);
        input.addListener(listener);

        // The handle is stored under the descriptor name, the same key release removes. The
        // listener is then told the current level at once, so it learns the state without waiting
        // for the first edge.
        handles.put(pin.getName(), new PinHandle(this, input, info, configuration));
        //fire an initial state change event
        stateListener.onPinStateChanged(pin, input.getState().isHigh() ? app.pin.PinState.HIGH : app.pin.PinState.LOW);
    }

    @Override
    public PinOutput provisionOutput(PinDescriptor pin, PinConfiguration configuration, PinStateListener stateListener) {

        Pi4jPinInfo info = (Pi4jPinInfo) pin;
        GpioController gpio
                = GpioFactory.getInstance();

        // HIGH only when the configured text equals app.pin.PinState.HIGH.getValue(); any other value
        // gives LOW. The shutdown state follows the same rule.
        PinState initialState = configuration.getInitialPinState().equals(app.pin.PinState.HIGH.getValue()) ? PinState.HIGH : PinState.LOW;
        // The descriptor's category is passed as the Pi4J pin name, and the initial state is
        // applied as the pin is provisioned.
        GpioPinDigitalOutput output = gpio.provisionDigitalOutputPin(info.getPin(), pin.getCategory(), initialState);

        // Here the constant's text is the receiver, so a null shutdown state gives LOW instead of
        // throwing; the initial-state line above calls equals on the configured value, which
        // therefore must be non-null.
        PinState shutdownState = app.pin.PinState.HIGH.getValue().equals(configuration.getShutdownPinState()) ? PinState.HIGH : PinState.LOW;
        // false keeps the pin exported at shutdown, and only its level is set.
        output.setShutdownOptions(false, shutdownState);

        // Outputs may be provisioned without a listener, in which case no change events are
        // forwarded.
        if (stateListener != null){
            PinStateChangeListener listener = new PinStateChangeListener(pin, stateListener);
            output.addListener(listener);
        }
        // Replaces any handle already stored under this name.
        handles.put(pin.getName(), new PinHandle(this, output, info, configuration));

        // Each provisioning returns a new wrapper around the Pi4J output.
        return new GpioOutputPin(info, output);
    }

    @Override
    public void release(PinDescriptor pin) {
        GpioController gpio
                = GpioFactory.getInstance();
        // Unprovisioning removes the pin's listeners and does not change its level.
        gpio.unprovisionPin(gpio.getProvisionedPin(((Pi4jPinInfo) pin).getPin()));
        // Removed by name, matching the key used when the pin was provisioned.
        handles.remove(pin.getName());
    }

    @Override
    public void shutdown() {
        // Acts on the shared controller, so every pin provisioned through GpioFactory gets its
        // shutdown options applied, not only this provider's pins.
        GpioFactory.getInstance().shutdown();
    }
}
