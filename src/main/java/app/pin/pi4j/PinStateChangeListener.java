package app.pin.pi4j;

import app.digitalio.PinStateListener;
import app.pin.PinDescriptor;
import app.pin.PinState;

import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

/**
 * PI4J pin listener class of an Interrupt Pin.
 */
public class PinStateChangeListener implements GpioPinListenerDigital {

    PinDescriptor pin;

    PinStateListener stateListener;

    protected PinStateChangeListener(PinDescriptor pin, PinStateListener stateListener) {
        this.pin = pin;
        this.stateListener = stateListener;
    }

    @Override
    public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {
        //Call PinListener providing a PinEvent
        PinState pinState = PinState.valueOf(event.getState().name());
        // The Pi4J state is mapped by constant name, so PinState needs HIGH and LOW constants; the
        // descriptor given at construction is reported, not the Pi4J pin.
        this.stateListener.onPinStateChanged(this.pin, pinState);
    }
}
