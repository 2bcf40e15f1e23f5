package app.pin;

/**
 * Pull resistance of a digital input; the names match Pi4J's.
 */
public enum PinResistance {
    OFF, PULL_DOWN, PULL_UP
}
