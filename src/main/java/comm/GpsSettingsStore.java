package comm;

import app.settings.Setting;

/**
 * The GPS settings, kept in the app folder: enabled, the connection type (controllerIdKey) and
 * the settings of that interface, which are put back into the interface when the store is read.
 */
public class GpsSettingsStore extends PropertiesStore {

	public static String controllerIdKey = "controllerId";
	private static final String ENABLED_KEY = "gpsEnabled";

	static GpsSettingsStore instance = null;

	public static synchronized GpsSettingsStore getInstance() {
		if (instance == null) {
			instance = new GpsSettingsStore();
		}
		return instance;
	}

	private GpsSettingsStore() {
		super("gpsSettings.properties");
		String ciId = getSetting(controllerIdKey);
		if (ciId != null) {
			loadSettings(ciId + ".", ControllerInterfaces.getInstance().getInterface(ciId));
		}
	}

	public boolean isGpsEnabled() {
		return Boolean.parseBoolean(props.getProperty(ENABLED_KEY, "false"));
	}

	/**
	 * Saved at once.
	 */
	public void setGpsEnabled(boolean enabled) {
		props.setProperty(ENABLED_KEY, Boolean.toString(enabled));
		saveQuietly();
	}

	public String getSetting(String key) {
		return props.getProperty(key);
	}

	public void setSetting(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * Drops the stored interface settings; enabled and the connection type stay.
	 */
	public void reset() {
		props.keySet().removeIf(key -> !key.equals(ENABLED_KEY) && !key.equals(controllerIdKey));
	}

	/**
	 * Stores a setting of the interface whose id is under idKey.
	 */
	public void saveControllerSetting(String idKey, Setting setting, Object value) {
		props.setProperty(getSetting(idKey) + "." + setting.getName(), String.valueOf(value));
	}
}
