package app.pin;

/**
 * Level of a digital pin. The name, state name, label and value all read "HIGH" or "LOW", so any
 * of them can be compared with another.
 */
public enum PinState {
    HIGH, LOW;

    public String getStateName() {
        return name();
    }

    public String getLabel() {
        return name();
    }

    public String getValue() {
        return name();
    }
}
