package app.pin;

/**
 * Modes a pin can be used in; the names match Pi4J's pin modes.
 */
public enum PinOption {
    DIGITAL_INPUT, DIGITAL_OUTPUT, PWM_OUTPUT, GPIO_CLOCK, SOFT_PWM_OUTPUT, SOFT_TONE_OUTPUT, PWM_TONE_OUTPUT,
    ANALOG_INPUT, ANALOG_OUTPUT;

    public String getModeName() {
        return name();
    }

    public String getName() {
        return name();
    }
}
