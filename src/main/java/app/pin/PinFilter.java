package app.pin;

/**
 * Selects pins of the registered platforms.
 */
public interface PinFilter {

    boolean accepts(PinDescriptor pin);
}
