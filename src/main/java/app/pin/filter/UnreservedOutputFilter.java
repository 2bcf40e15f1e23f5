package app.pin.filter;

import app.pin.GpioManager;
import app.pin.PinDescriptor;
import app.pin.PinFilter;
import app.pin.PinOption;

/**
 * Allows a PinFilter to return all Platform Digital Output pins excluding pins already 'in use'.
 */
public class UnreservedOutputFilter implements PinFilter {

    @Override
    public boolean accepts(PinDescriptor pin) {
        if (pin.getSupportedModes() != null) {
            // The in-use lookup runs only for pins that support digital output, and matches
            // provider name, platform ID and pin name together.
            return pin.getSupportedModes().contains(PinOption.DIGITAL_OUTPUT)
                    && !GpioManager.getInstance().isPinInUse(pin.getProviderName(),
                                                       pin.getPlatformId(),
                                                       pin.getName());
        } else {
            return false;
        }
    }
}
