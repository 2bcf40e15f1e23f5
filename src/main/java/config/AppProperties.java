/*
 * Holds the application's settings as key/value strings read from one properties file in the app
 * folder, plus static product values that the start fills in. getInstance hands out one shared
 * store and replaces it with a freshly loaded one whenever the folder it was read from differs
 * from the current app folder. Setters change only memory, and save writes every key back to the
 * file. The typed getters read through getString: getLong falls back on a missing or unparsable
 * value, getBoolean only on a missing or blank one.
 */
package config;

import app.startup.AppInfo;
import errors.ControllerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The application's settings: one properties file in the app folder, loaded when created and
 * written by save(); plus the product values the start sets.
 */
public class AppProperties {
	public static final String FILE_NAME = "app.properties";

	public static final String PORT_PROPERTY = "webServerPort";
	public static final String DEFAULT_PAGE_PROPERTY = "defaultPage";
	public static final String CONFIG_PASSWORD_KEY = "configPassword";
	public static final String UPDATE_CHECK_KEY = "lastUpdateCheck";
	public static final String CONNECTION_KEY = "ecuHubName";
	public static final String AUTO_CONNECT_KEY = "ecuHubEnabled";
	public static final String projectDirKey = "projectDir";

	public static final String PROJECT_EXTENSION = "tsproj";
	public static final String BACKUP_SUFFIX = ".bak";
	public static final String TEMP_SUFFIX = ".tmp";
	public static final String LOG_SUFFIX = ".log";
	public static final String BINARY_SUFFIX = ".bin";
	public static final String TUNE_SUFFIX = ".msq";

	public static final String PRODUCT_NAME = AppInfo.appName;
	public static final String LICENSE_PRO = "Pro";

	public static String version = AppInfo.appVersion;
	public static String licenseType = "";
	public static String productId = "";
	public static String registerUrl = "";
	public static boolean showRegister = false;
	public static String splashImagePath = "";
	public static String[] aboutLines = new String[0];
	public static long loadTime = 0;

	private static AppProperties instance = null;

	public String productName = "Lite";
	private final Properties props = new Properties();
	private final File file;

	/**
	 * Loads the properties file of the current app folder.
	 */
	public AppProperties() {
		file = new File(AppPaths.getAppDir(), FILE_NAME);
		// A missing file leaves the store empty, so every getter returns its default. A read error
		// is only printed, and the constructor still completes.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				System.err.println("Cannot read " + file + ": " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * The store of the current app folder; a new one is loaded when the app folder changes.
	 */
	public static synchronized AppProperties getInstance() {
		// Compares the folder this store was loaded from with the current app folder. On a change
		// a new store is loaded, and values set but not saved in the old one are lost.
		if (instance == null || !instance.file.getParentFile().equals(AppPaths.getAppDir())) {
			instance = new AppProperties();
		}
		return instance;
	}

	public synchronized String getString(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public synchronized void setString(String key, String value) {
		// A null value removes the key, so later reads get the caller's default; Properties itself
		// does not accept null values.
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
	}

	public long getLong(String key, long defaultValue) {
		try {
			// A missing key reads as the empty string, which fails to parse and so yields the
			// default. Spaces are trimmed first, so " 42 " gives 42.
			return Long.parseLong(getString(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, "").trim();
		// Only a blank or missing value gives the default. Any other text is true only if it is
		// "true" in any case, so "yes" gives false.
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	public synchronized void save() throws ControllerException {
		// Creates the app folder if needed, then rewrites the whole file with the comment line on
		// top. An I/O failure is rethrown as a ControllerException that keeps the cause.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "Application settings");
		} catch (IOException e) {
			throw new ControllerException("Failed to save " + file + ": " + e.getLocalizedMessage(), e);
		}
	}
}
