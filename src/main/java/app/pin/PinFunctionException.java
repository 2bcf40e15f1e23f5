package app.pin;

/**
 * A pin function or one of its instances cannot be found or initialized.
 */
public class PinFunctionException extends Exception {

    public PinFunctionException(String message) {
        super(message);
    }
}
