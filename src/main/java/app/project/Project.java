/*
 * Maps a project folder to its settings. load reads projectCfg/project.properties into a
 * Properties object, and open also makes the result the shared current project. The getters and
 * setters read or write keys of that object. The per-device comm setters write the file at once,
 * while setInterfaceSettingsFile changes only memory until save is called.
 */
package app.project;

import util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A project: a folder holding projectCfg/project.properties, its dashboards and its data logs.
 * One project is open at a time.
 */
public class Project {
	public static final String LOG_DIR_NAME = "DataLogs";
	public static final String DASHBOARD_DIR_NAME = "dashboard";
	public static final String CONFIG_DIR_NAME = "projectCfg";
	public static final String PROPERTIES_FILE = "project.properties";
	public static final String INTERFACE_SETTINGS_KEY = "interfaceSettingsFile";

	/**
	 * Set only by open, and only after load succeeds, so a failed open leaves the previous project
	 * current.
	 */
	private static Project current = null;

	private final File dir;
	private final Properties props = new Properties();

	private Project(File dir) {
		// Stored absolute so getProjectPath and every path built from dir are full paths even when
		// a relative folder is given.
		this.dir = dir.getAbsoluteFile();
	}

	public static Project getCurrent() {
		return current;
	}

	/**
	 * The project of a folder, or null if the folder holds no project.properties.
	 */
	public static Project load(File dir) throws IOException {
		Project p = new Project(dir);
		File propsFile = p.getPropertiesFile();
		// A folder without the properties file gives null rather than an exception; open turns
		// that null into an IOException.
		if (!propsFile.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(propsFile)) {
			p.props.load(in);
		}
		return p;
	}

	/**
	 * Loads the project of a folder and makes it the open one.
	 */
	public static synchronized Project open(File dir) throws IOException {
		Project p = load(dir);
		if (p == null) {
			throw new IOException("Not a project: " + new File(dir, CONFIG_DIR_NAME + "/" + PROPERTIES_FILE) + " not found.");
		}
		current = p;
		return p;
	}

	/**
	 * The tune file that a minimal export keeps.
	 */
	public static String fileNameToKeep() {
		return "CurrentTune.msq";
	}

	public String getName() {
		return dir.getName();
	}

	public String getProjectPath() {
		return dir.getPath();
	}

	public String getFilePath() {
		return dir.getPath();
	}

	public File getDashboardDir() {
		return new File(dir, DASHBOARD_DIR_NAME);
	}

	public File getLogDir() {
		return new File(dir, LOG_DIR_NAME);
	}

	public File getPropertiesFile() {
		return new File(dir, CONFIG_DIR_NAME + File.separator + PROPERTIES_FILE);
	}

	public void setInterfaceSettingsFile(File settingsFile) {
		// Changes only memory; the value reaches the file on the next save, including a save made
		// by any comm setter.
		props.setProperty(INTERFACE_SETTINGS_KEY, settingsFile.getAbsolutePath());
	}

	public File getInterfaceSettingsFile() {
		String path = props.getProperty(INTERFACE_SETTINGS_KEY);
		return path == null ? null : new File(path);
	}

	public String getCommDriver(String deviceName) {
		// Keys are the field name, a dot and the device name, e.g. device "ECU" reads
		// commDriver.ECU; null is returned when the key is absent.
		return props.getProperty("commDriver." + deviceName);
	}

	public void setCommDriver(String deviceName, String driver) {
		setAndSave("commDriver." + deviceName, driver);
	}

	public String getComPort(String deviceName) {
		return props.getProperty("comPort." + deviceName);
	}

	public void setComPort(String deviceName, String comPort) {
		setAndSave("comPort." + deviceName, comPort);
	}

	public String getBaudRate(String deviceName) {
		return props.getProperty("baudRate." + deviceName);
	}

	public void setBaudRate(String deviceName, String baudRate) {
		setAndSave("baudRate." + deviceName, baudRate);
	}

	/**
	 * Rewrites the whole property set after each change; a write failure is logged and the
	 * in-memory value is kept, so callers never see the error.
	 */
	private void setAndSave(String key, String value) {
		props.setProperty(key, value);
		try {
			save();
		} catch (IOException e) {
			AppLog.error("Failed to save " + getPropertiesFile() + ": " + e.getLocalizedMessage());
		}
	}

	public void save() throws IOException {
		// Creates projectCfg first so saving works for a folder that does not have it yet.
		getPropertiesFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(getPropertiesFile())) {
			props.store(out, "Project");
		}
	}
}
