/*
 * Stores, per device name, the preferred interface id under "<device>.interface" and each
 * interface's settings under "<device>.<interfaceId>.<setting>", all in commInterfaces.properties;
 * setting a preference saves at once and only logs a failure, while saving settings throws
 * SaveException.
 */
package comm;

import app.core.SaveException;

/**
 * Each device's preferred connection type and the settings of its interfaces, kept in the app
 * folder.
 */
public class InterfaceRegistry extends PropertiesStore {

	static InterfaceRegistry instance = null;

	public static synchronized InterfaceRegistry getInstance() {
		if (instance == null) {
			instance = new InterfaceRegistry();
		}
		return instance;
	}

	private InterfaceRegistry() {
		super("commInterfaces.properties");
	}

	public String getPreferredInterface(String deviceName) {
		// Null when none was set, so DriverManager falls back to the driver's last configuration.
		return props.getProperty(deviceName + ".interface");
	}

	public void setPreferredInterface(String deviceName, String interfaceId) {
		props.setProperty(deviceName + ".interface", interfaceId);
		saveQuietly();
	}

	public void saveInterfaceSettings(String deviceName, ConnectionInterface ci) throws SaveException {
		putSettings(deviceName + "." + ci.getInterfaceId() + ".", ci);
		save();
	}

	public void loadInterfaceSettings(String deviceName, ConnectionInterface ci) {
		loadSettings(deviceName + "." + ci.getInterfaceId() + ".", ci);
	}
}
