package app.core;

/**
 * Settings or configuration that could not be saved or applied.
 */
public class SaveException extends Exception {

	public SaveException(String message) {
		super(message);
	}

	public SaveException(String message, Throwable cause) {
		super(message, cause);
	}
}
