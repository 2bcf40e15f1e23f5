/*
 * Keeps a provisioned Pi4J pin together with its provider, descriptor and configuration.
 * Pi4jPinProvider stores one per pin name when a pin is provisioned and drops it on release.
 */
package app.pin.pi4j;

import com.efiAnalytics.iopins.config.PinConfiguration;
import com.pi4j.io.gpio.GpioPin;

/**
 * Holds the references of a provisioned pin.
 */
class PinHandle {
    final Pi4jPinProvider provider;
    private final GpioPin gpioPin;
    private final Pi4jPinInfo pinInfo;
    private final PinConfiguration configuration;

    PinHandle(Pi4jPinProvider provider, GpioPin gpioPin, Pi4jPinInfo info, PinConfiguration configuration) {
        this.provider = provider;
        this.gpioPin = gpioPin;
        this.pinInfo = info;
        this.configuration = configuration;
    }


}
