/*
 * Backs each connection-settings store with one properties file in the app folder, loaded once
 * when the store is made and rewritten whole on save. Subclasses use props directly and move
 * interface settings in and out of it by key prefix, one entry per setting name.
 */
package comm;

import app.core.SaveException;
import app.settings.Setting;
import config.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A properties file in the app folder that keeps connection settings, read when made.
 */
abstract class PropertiesStore {

	final Properties props = new Properties();
	private final File file;

	PropertiesStore(String fileName) {
		file = new File(AppPaths.getAppDir(), fileName);
		// A missing or unreadable file leaves props empty instead of failing construction.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				Logger.getLogger(PropertiesStore.class.getName()).log(Level.WARNING, "Failed to read " + file, e);
			}
		}
	}

	public synchronized void save() throws SaveException {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			throw new SaveException("Unable to save " + file + ": " + e.getMessage());
		}
	}

	void saveQuietly() {
		try {
			save();
		} catch (SaveException e) {
			Logger.getLogger(PropertiesStore.class.getName()).log(Level.WARNING, e.getMessage(), e);
		}
	}

	void putSettings(String prefix, ConnectionInterface ci) {
		for (Setting setting : ci.getSettings()) {
			Object value = ci.getSettingValue(setting.getName());
			// Null values are skipped, so an earlier stored value for that key stays.
			if (value != null) {
				props.setProperty(prefix + setting.getName(), value.toString());
			}
		}
	}

	void loadSettings(String prefix, ConnectionInterface ci) {
		for (Setting setting : ci.getSettings()) {
			String value = props.getProperty(prefix + setting.getName());
			// Only stored keys are applied, so other settings keep the interface's current values;
			// after beginUpdate they go to pending.
			if (value != null) {
				ci.setSettingValue(setting.getName(), value);
			}
		}
	}
}
