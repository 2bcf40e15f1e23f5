package app.pin;

/**
 * A pin that is not there, or that cannot be opened in the mode asked for.
 */
public class PinAccessException extends PinException {

    public PinAccessException(String message) {
        super(message);
    }
}
