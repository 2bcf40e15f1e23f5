/*
 * Turns pin state changes into the input's channel value: a state different from the configured
 * idle (initial) state writes 1 and a matching one writes 0, so with idle HIGH a LOW reading
 * writes 1.
 */
package app.digitalio;

import app.core.SystemVariables;

import app.pin.PinDescriptor;
import app.pin.PinState;

class DigitalInputPinListener implements PinStateListener {
	final DigitalInput owner;

	DigitalInputPinListener(DigitalInput input) {
		this.owner = input;
	}

	@Override
	public void onPinStateChanged(PinDescriptor pin, PinState state) {
		if(!state.getStateName().equals(this.owner.pinConfig.getInitialPinState())) {
			// Active State
			SystemVariables.getInstance().setValue(this.owner.getChannelName(), 1d);
		} else {
			SystemVariables.getInstance().setValue(this.owner.getChannelName(), 0d);
		}
		
	}

}
