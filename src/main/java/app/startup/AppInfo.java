/*
 * Holds the application's fixed name, version and product id and the preference keys with their
 * defaults. The singleton's instance methods keep no state: they pass reads and writes, with any
 * default given by the caller, straight to the shared AppProperties store.
 */
package app.startup;

import config.AppProperties;

/**
 * The application's name, version and product id, and the keys of the user preferences, which
 * are kept in the AppProperties store.
 */
public class AppInfo {
	public static final String appName = "Dash";
	public static final String appVersion = "1.0";
	public static final String PRODUCT_ID = "DASH-PRO";

	/**
	 * Each boolean key below is followed by its default; vehicleNameKey has no default constant.
	 */
	public static final String vehicleNameKey = "vehicleName";
	public static final String rtcKey = "useRtc";
	public static final boolean rtcDefault = false;
	public static final String navButtonsKey = "showNavButtons";
	public static final boolean navButtonsDefault = true;
	public static final String offlineKey = "displayOffline";
	public static final boolean offlineDefault = true;
	public static final String projectCachingKey = "projectCaching";
	public static final boolean projectCachingDefault = false;

	private static AppInfo instance = null;

	/**
	 * Created lazily under the class lock.
	 */
	public static synchronized AppInfo getInstance() {
		if (instance == null) {
			instance = new AppInfo();
		}
		return instance;
	}

	public String getName() {
		return appName;
	}

	public String getProperty(String key, String defaultValue) {
		return AppProperties.getInstance().getString(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return AppProperties.getInstance().getBoolean(key, defaultValue);
	}

	/**
	 * Only sets the value in the store; nothing here saves it.
	 */
	public void setValue(String key, String value) {
		AppProperties.getInstance().setString(key, value);
	}
}
