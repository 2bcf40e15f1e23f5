package exceptions;

/**
 * A failure of an application operation (update check, screen capture) shown to the user.
 */
public class AppException extends Exception {

	public AppException(String message) {
		super(message);
	}

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}
}
