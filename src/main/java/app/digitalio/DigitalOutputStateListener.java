/*
 * Publishes a digital output's pin changes to the system variable named by the output's channel.
 * It writes 1.0 when the new state's label equals the configured active state and 0.0 for any
 * other state.
 */
package app.digitalio;

import app.core.SystemVariables;

import app.pin.PinDescriptor;
import app.pin.PinState;

class DigitalOutputStateListener implements PinStateListener {

	final DigitalOutput myOutput;

	DigitalOutputStateListener(DigitalOutput digitalOutput) {
		myOutput = digitalOutput;
	}

	@Override
	public void onPinStateChanged(PinDescriptor pin, PinState state) {
		// When the channel name is empty, nothing is published.
		if (!myOutput.channelName.isEmpty()) {
			// publish output
			if( state.getLabel().equals(myOutput.pinConfig.getActivePinState())){
				SystemVariables.getInstance().setValue(myOutput.getChannelName(), 1.0);
			}else {
				SystemVariables.getInstance().setValue(myOutput.getChannelName(), 0.0);
			}
		}

	}
}
