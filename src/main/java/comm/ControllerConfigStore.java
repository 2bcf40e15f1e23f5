package comm;

import app.core.SaveException;

/**
 * The last connection type and settings used with each comm driver, kept in the app folder; a
 * device with no preferred connection type starts from them.
 */
public class ControllerConfigStore extends PropertiesStore {

	static ControllerConfigStore instance = null;

	private static synchronized ControllerConfigStore getInstance() {
		if (instance == null) {
			instance = new ControllerConfigStore();
		}
		return instance;
	}

	private ControllerConfigStore() {
		super("controllerConfig.properties");
	}

	public static void saveConfig(ControllerDriver driver, ConnectionInterface ci) throws SaveException {
		ControllerConfigStore store = getInstance();
		store.props.setProperty(driver.getName() + ".interface", ci.getInterfaceId());
		store.putSettings(driver.getName() + "." + ci.getInterfaceId() + ".", ci);
		store.save();
	}

	/**
	 * The driver's last interface with its stored settings, or the registry's default.
	 */
	public static ConnectionInterface loadConfig(ControllerDriver driver, CommDriverRegistry registry) {
		ControllerConfigStore store = getInstance();
		String ciId = store.props.getProperty(driver.getName() + ".interface", registry.getDefaultConfig().getId());
		ConnectionInterface ci = registry.getInterface(ciId);
		store.loadSettings(driver.getName() + "." + ciId + ".", ci);
		return ci;
	}
}
