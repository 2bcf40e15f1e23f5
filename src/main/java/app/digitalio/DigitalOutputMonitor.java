/*
 * Applies the expression monitor's result to the output pin: onActive drives it to the configured
 * active level and onInactive to the other, so an active-LOW output gets setLow when active.
 */
package app.digitalio;

import app.monitor.MonitorCallback;

import app.pin.PinState;

class DigitalOutputMonitor implements MonitorCallback {
	final DigitalOutput owner;

	DigitalOutputMonitor(DigitalOutput output) {
		this.owner = output;
	}

	@Override
	public void onActive() {
		// if low active, set pin to low
		// else set pin to high
		if (this.owner.pinConfig.getActivePinState().equals(PinState.LOW.getStateName())) {
			this.owner.pinHandle.setLow();
		} else {
			this.owner.pinHandle.setHigh();
		}
	}

	@Override
	public void onInactive() {

		if (this.owner.pinConfig.getActivePinState().equals(PinState.LOW.getStateName())) {
			this.owner.pinHandle.setHigh();
		} else {
			this.owner.pinHandle.setLow();
		}

	}

}
