package errors;

/**
 * A failure of a controller, setting or store operation that the caller reports to the user.
 */
public class ControllerException extends Exception {

	public ControllerException(String message) {
		super(message);
	}

	public ControllerException(String message, Throwable cause) {
		super(message, cause);
	}
}
