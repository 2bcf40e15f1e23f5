package app.settings;

/**
 * A setting value that is rejected, or a setting name that is unknown.
 */
public class SettingException extends Exception {

	public SettingException(String message) {
		super(message);
	}
}
