package app.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one named setting of a pin function or a comm interface: its type code, options, range
 * and help text. Type codes: 0 selection, 1 text, 2 integer, 3 float, 4 info, 5 hidden, 6 boolean.
 */
public class Setting {

	private String name;
	private int type;
	private String description;
	private final List options = new ArrayList();
	private double min = 0;
	private double max = Integer.MAX_VALUE;
	private SettingValidator validator;
	private SettingListener listener;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List getOptions() {
		return options;
	}

	public void addOption(Object option) {
		options.add(option);
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public void setValidator(SettingValidator validator) {
		this.validator = validator;
	}

	public void setListener(SettingListener listener) {
		this.listener = listener;
	}
}
