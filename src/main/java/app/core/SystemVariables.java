package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's own variables (pin states, timers), read in expressions as AppEvent.name.
 */
public class SystemVariables {
	private static final SystemVariables instance = new SystemVariables();
	private final Map<String, Double> values = new ConcurrentHashMap<>();

	public static SystemVariables getInstance() {
		return instance;
	}

	/**
	 * A null name is no channel and is ignored.
	 */
	public void addChannel(String name) {
		if (name != null) {
			values.putIfAbsent(name, 0d);
		}
	}

	public boolean isVariable(String name) {
		return values.containsKey(name);
	}

	public void setValue(String name, double value) {
		values.put(name, value);
	}

	/**
	 * 0 for a name that was never set.
	 */
	public double getValue(String name) {
		Double d = values.get(name);
		return d == null ? 0 : d;
	}

	public List<String> getNames() {
		List<String> names = new ArrayList<>(values.keySet());
		names.sort(null);
		return names;
	}
}
