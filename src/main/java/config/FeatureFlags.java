/*
 * Keeps one shared, synchronized set of enabled feature names, which enable adds to and isEnabled
 * looks up, plus a key string stored by setKey. Enabling a flag twice has no further effect, and
 * nothing here removes a flag.
 */
package config;

import java.util.HashSet;
import java.util.Set;

/**
 * The set of enabled feature keys, and the feature key given by a registration.
 */
public class FeatureFlags {
	public static final String registeredFlag = "(Registered)";
	public static final String trialFlag = "(Trial)";
	public static final String ABOUT_LINE_ONE = "Dashboard and data logging for engine controllers.";
	public static final String ABOUT_LINE_TWO = "Configured through its web pages.";

	private static FeatureFlags instance = null;
	private final Set<String> enabled = new HashSet<>();
	private String key = null;

	public static synchronized FeatureFlags getInstance() {
		if (instance == null) {
			instance = new FeatureFlags();
		}
		return instance;
	}

	public synchronized void enable(String flag) {
		enabled.add(flag);
	}

	public synchronized boolean isEnabled(String flag) {
		return enabled.contains(flag);
	}

	public synchronized void setKey(String key) {
		this.key = key;
	}
}
