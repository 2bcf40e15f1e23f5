/*
 * Builds the option list for a pin-name setting from the platform registry, keeping the names of
 * pins that pass an unreserved-output filter. A lookup failure is printed rather than thrown, so
 * callers always get a list.
 */
package app.digitalio;

import app.settings.Setting;

import app.pin.PinDescriptor;
import app.pin.PinException;
import app.pin.PinFilter;
import app.pin.PlatformRegistry;
import app.pin.filter.UnreservedOutputFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"rawtypes","unchecked"})
public class DigitalOutputNameSetting extends Setting{
	PinFilter digitalOutputFilter = new UnreservedOutputFilter();

	@Override
	public List getOptions() {
		List options = new ArrayList();
		
		try {
			Collection<PinDescriptor> pins = PlatformRegistry.getInstance().getPins(digitalOutputFilter);
			
			for(PinDescriptor pin: pins) {
				options.add(pin.getName());
			}
		} catch (PinException e) {
			e.printStackTrace();
		}
		
		return options;
	}
}
