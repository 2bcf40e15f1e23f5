package app.digitalio;

import app.core.ConfigManager;
import app.core.Device;
import app.core.LifecycleListener;

import app.pin.PinFunctionException;

import util.AppLog;

class DigitalOutputListener implements LifecycleListener {
	final DigitalOutput owner;

	DigitalOutputListener(DigitalOutput output) {
		this.owner = output;
	}

	@Override
	public void onEnable(Device device) {
		// Skipping an already initialized output avoids initialize's already-initialized
		// exception. Failures are logged and not rethrown.
		if (!this.owner.initialized) {
			try {
				this.owner.initialize();
			} catch (PinFunctionException ex) {
				AppLog.error("Failed to initialize Digital Output: " + ex.getLocalizedMessage());
			}
		}
	}

	@Override
	public void onDisable(Device device) {
		// Dispose also unregisters this listener, so it registers again to initialize the output
		// on the next device.
		this.owner.dispose();
		ConfigManager.getInstance().addLifecycleListener(this);
	}

	@Override
	public void onReset(Device device) {
		// nop
	}

}
