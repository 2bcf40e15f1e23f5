package comm;

import app.core.SaveException;
import app.settings.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection type (serial port, file, ...) with its settings and their values. Values set after
 * beginUpdate are held until endUpdate applies them.
 */
public abstract class ConnectionInterface {

	private final String id;
	private final String name;
	private final List<Setting> settings = new ArrayList<>();
	private final Map<String, String> values = new HashMap<>();
	private Map<String, String> pending = null;

	protected ConnectionInterface(String id, String name) {
		this.id = id;
		this.name = name;
	}

	protected Setting addSetting(String settingName, int type, String defaultValue) {
		Setting setting = new Setting();
		setting.setName(settingName);
		setting.setType(type);
		settings.add(setting);
		values.put(settingName, defaultValue);
		return setting;
	}

	public String getInterfaceId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Setting> getSettings() {
		return settings;
	}

	public Object getSettingValue(String settingName) {
		if (pending != null && pending.containsKey(settingName)) {
			return pending.get(settingName);
		}
		return values.get(settingName);
	}

	public void setSettingValue(String settingName, String value) {
		(pending != null ? pending : values).put(settingName, value);
	}

	public void beginUpdate() {
		pending = new HashMap<>();
	}

	public void endUpdate() {
		if (pending != null) {
			values.putAll(pending);
		}
		pending = null;
	}

	public abstract void open() throws SaveException;

	public abstract void close();

	public abstract boolean isOpen();

	/**
	 * The value of a channel read through this interface, or null when it has none.
	 */
	public Double getChannelValue(String channelName) {
		return null;
	}
}
