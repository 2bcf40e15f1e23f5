package app.pin;

/**
 * A pin platform could not do what was asked.
 */
public class PinException extends Exception {

    public PinException(String message) {
        super(message);
    }
}
