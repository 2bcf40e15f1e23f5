package app.core;

/**
 * No device configuration goes by the given name.
 */
public class ConfigurationNotFoundException extends Exception {

	public ConfigurationNotFoundException(String message) {
		super(message);
	}
}
