package app.pin.pi4j;

import com.efiAnalytics.iopins.config.PinConfiguration;
import com.pi4j.io.gpio.GpioPin;

/**
 * Holds the references of a provisioned pin.
 */
class PinHandle {
    /**
     * Kept in Pi4jPinProvider.handles, keyed by pin name; all references are fixed when the pin is
     * provisioned.
     */
    final Pi4jPinProvider provider;
    private final GpioPin gpioPin;
    private final Pi4jPinInfo pinInfo;
    private final PinConfiguration configuration;

    PinHandle(Pi4jPinProvider pi4JPinProvider, GpioPin pi4jControl, Pi4jPinInfo info, PinConfiguration configuration1) {
        this.provider = pi4JPinProvider;
        this.gpioPin = pi4jControl;
        this.pinInfo = info;
        this.configuration = configuration1;
    }


}
