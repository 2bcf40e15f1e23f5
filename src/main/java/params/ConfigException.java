package params;

/**
 * A server parameter that cannot be set.
 */
public class ConfigException extends Exception {

	public ConfigException(String message) {
		super(message);
	}
}
