package app.pin;

/**
 * Interrupt edges of a pin; the names match Pi4J's.
 */
public enum PinEdge {
    NONE, BOTH, RISING, FALLING
}
