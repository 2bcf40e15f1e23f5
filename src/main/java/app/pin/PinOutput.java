package app.pin;

/**
 * A provisioned digital output pin.
 */
public interface PinOutput {

    void setHigh();

    void setLow();
}
