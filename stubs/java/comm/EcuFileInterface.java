package comm;

import app.core.SaveException;
import app.project.Project;
import config.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the ECU, a device that is not rebuilt here: a connection interface whose "ECU" is
 * its settings file, lines of "channelName=value" read again whenever the file changes. Its one
 * setting, Settings File, names the file (blank: projectCfg/ecu.properties of the open project, or
 * ecu.properties in the app folder).
 */
public class EcuFileInterface extends ConnectionInterface implements FileBackedInterface {

	public static final String ID = "EcuFile";
	public static final String SETTINGS_FILE = "Settings File";

	private boolean open = false;
	private final Properties channels = new Properties();
	private File readFile = null;
	private long readTime = 0;
	private long readLength = 0;

	public EcuFileInterface() {
		super(ID, "ECU Stand-in File");
		addSetting(SETTINGS_FILE, 1, "");
	}

	@Override
	public File getSettingsFile() {
		String path = (String) getSettingValue(SETTINGS_FILE);
		if (path != null && !path.isEmpty()) {
			return new File(path);
		}
		Project project = Project.getCurrent();
		return project != null ? new File(project.getProjectPath(), "projectCfg/ecu.properties") : new File(AppPaths.getAppDir(), "ecu.properties");
	}

	@Override
	public void setSettingsFile(File file) {
		setSettingValue(SETTINGS_FILE, file.getPath());
	}

	@Override
	public synchronized void open() throws SaveException {
		open = true;
		readFile = null;
	}

	@Override
	public synchronized void close() {
		open = false;
	}

	@Override
	public synchronized boolean isOpen() {
		return open;
	}

	@Override
	public synchronized Double getChannelValue(String channelName) {
		File file = getSettingsFile();
		if (!file.equals(readFile) || file.lastModified() != readTime || file.length() != readLength) {
			channels.clear();
			readFile = file;
			readTime = file.lastModified();
			readLength = file.length();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					channels.load(in);
				} catch (IOException e) {
					channels.clear();
				}
			}
		}
		String value = channels.getProperty(channelName);
		try {
			return value != null ? Double.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
