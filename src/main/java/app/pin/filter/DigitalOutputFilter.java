package app.pin.filter;

import app.pin.PinDescriptor;
import app.pin.PinFilter;
import app.pin.PinOption;

/**
 * Allows a PinFilter to return all Platform Digital Output pins.
 */
public class DigitalOutputFilter implements PinFilter {

    @Override
    public boolean accepts(PinDescriptor pin) {
        // A pin with no mode set (null) is rejected rather than treated as supporting every mode.
        if (pin.getSupportedModes() != null) {
            return pin.getSupportedModes().contains(PinOption.DIGITAL_OUTPUT);
        } else {
            return false;
        }
    }
}
