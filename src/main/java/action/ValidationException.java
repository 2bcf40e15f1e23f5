package action;

/**
 * A user action that cannot be saved; the message says why.
 */
public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}
}
