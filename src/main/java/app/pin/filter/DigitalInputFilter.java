package app.pin.filter;

import app.pin.PinDescriptor;
import app.pin.PinFilter;
import app.pin.PinOption;

/**
 * Allows a PinFilter to return all Platform Digital Input pins.
 */
public class DigitalInputFilter implements PinFilter {

    @Override
    public boolean accepts(PinDescriptor pin) {
        // A pin with no mode set (null) is rejected rather than treated as supporting every mode.
        if (pin.getSupportedModes() != null){
            return pin.getSupportedModes().contains(PinOption.DIGITAL_INPUT);
        } else{
            return false;
        }
    }
}
