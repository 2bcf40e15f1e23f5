/*
 * Forwards key-on pin changes to the shutdown manager. It publishes 1.0 or 0.0 to the key-on
 * system variable by comparing the state label with the configured active state, then calls
 * onKeyOn or onKeyOff to cancel or start the countdown.
 */
package app.digitalio;

import app.core.SystemVariables;

import util.AppLog;

import app.pin.PinDescriptor;
import app.pin.PinState;

class KeyOnStateListener implements PinStateListener {

	final ShutdownManager manager;

	KeyOnStateListener(ShutdownManager shutDownManager) {
		this.manager = shutDownManager;
	}

	@Override
	public void onPinStateChanged(PinDescriptor pin, PinState state) {
		AppLog.info("Key On State Changed: " + state.getLabel());
		if (state.getLabel().equals(manager.keyOnPinConfig.getActivePinState())) {
			SystemVariables.getInstance().setValue(ShutdownManager.keyOnStateName, 1.0);
			manager.onKeyOn();
		} else {
			SystemVariables.getInstance().setValue(ShutdownManager.keyOnStateName, 0.0);
			manager.onKeyOff();
		}
	}
}
