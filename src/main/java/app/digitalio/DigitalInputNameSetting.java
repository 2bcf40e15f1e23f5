/*
 * Builds the option list for a pin-name setting from the platform registry. It keeps the names of
 * the pins that pass an unreserved-input filter, and on a lookup failure it prints the trace and
 * returns whatever was gathered, which is empty when the query itself fails.
 */
package app.digitalio;

import app.settings.Setting;

import app.pin.PinDescriptor;
import app.pin.PinException;
import app.pin.PinFilter;
import app.pin.PlatformRegistry;
import app.pin.filter.UnreservedInputFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"rawtypes","unchecked"})
class DigitalInputNameSetting extends Setting{
	
	PinFilter digitalInputFilter = new UnreservedInputFilter();

	@Override
	public List getOptions() {
		List options = new ArrayList();
		
		try {
			Collection<PinDescriptor> pins = PlatformRegistry.getInstance().getPins(digitalInputFilter);
			
			for(PinDescriptor pin: pins) {
				options.add(pin.getName());
			}
		} catch (PinException e) {
			e.printStackTrace();
		}
		
		return options;
	}
}
