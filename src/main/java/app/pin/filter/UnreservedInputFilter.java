package app.pin.filter;

import app.pin.GpioManager;
import app.pin.PinDescriptor;
import app.pin.PinFilter;
import app.pin.PinOption;

/**
 * Allows a PinFilter to return all Platform Digital Input pins excluding pins already 'in use'.
 */
public class UnreservedInputFilter implements PinFilter {

    @Override
    public boolean accepts(PinDescriptor pin) {
        if (pin.getSupportedModes() != null) {
            // The in-use lookup runs only for pins that support digital input, and matches
            // provider name, platform ID and pin name together.
            return pin.getSupportedModes().contains(PinOption.DIGITAL_INPUT)
                    && !GpioManager.getInstance().isPinInUse(pin.getProviderName(),
                                                        pin.getPlatformId(),
                                                        pin.getName());
        } else {
            return false;
        }
    }

}
