/*
 * Wraps a provisioned Pi4J digital output so callers drive it through PinOutput. Each level change
 * goes straight to the Pi4J pin and is then logged at debug level under the descriptor's name.
 */
package app.pin.pi4j;

import app.pin.PinOutput;
import util.AppLog;

import com.pi4j.io.gpio.GpioPinDigitalOutput;

/**
 * An instance of the pi4j PinOutput representation which this library is wrapping.
 */
public class GpioOutputPin implements PinOutput {

    GpioPinDigitalOutput gpioOutput;
    private Pi4jPinInfo pinInfo;

    GpioOutputPin(Pi4jPinInfo info, GpioPinDigitalOutput digitalOut) {
        this.pinInfo = info;
        this.gpioOutput = digitalOut;
    }

    @Override
    public void setHigh() {
        gpioOutput.high();
        AppLog.debug(this.pinInfo.getName() + " went High.");
    }

    @Override
    public void setLow() {
        gpioOutput.low();
        AppLog.debug(this.pinInfo.getName() + " went Low.");
    }
}
