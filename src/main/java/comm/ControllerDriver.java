package comm;

import app.core.Device;
import app.core.SaveException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The comm driver of a device: start opens its connection interface, stop closes it, and channel
 * values are read through the interface while it is open.
 */
public class ControllerDriver implements CommDriver, InterfaceHolderDriver, DriverLifecycle {

	public static final String NAME = "Controller";

	protected final Device device;
	private ConnectionInterface ci;

	public ControllerDriver(Device device, ConnectionInterface ci) {
		this.device = device;
		this.ci = ci;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public ConnectionInterface getInterface() {
		return ci;
	}

	/**
	 * Also records the new connection type as the device's preferred one.
	 */
	@Override
	public void setInterface(ConnectionInterface ci) {
		this.ci = ci;
		InterfaceRegistry.getInstance().setPreferredInterface(device.getName(), ci.getInterfaceId());
	}

	@Override
	public void start() throws SaveException {
		ci.open();
	}

	@Override
	public void stop() {
		ci.close();
	}

	public boolean isConnected() {
		return ci.isOpen();
	}

	@Override
	public Double getChannelValue(String channelName) {
		return ci.isOpen() ? ci.getChannelValue(channelName) : null;
	}

	@Override
	public void flushSettings() {
		ci.endUpdate();
	}

	@Override
	public void storeSettings() {
		try {
			InterfaceRegistry.getInstance().saveInterfaceSettings(device.getName(), ci);
		} catch (SaveException e) {
			Logger.getLogger(ControllerDriver.class.getName()).log(Level.WARNING, "Failed to store comm settings of " + device.getName(), e);
		}
	}

	/**
	 * Drivers of the same kind are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof CommDriver && ((CommDriver) o).getName().equals(getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
