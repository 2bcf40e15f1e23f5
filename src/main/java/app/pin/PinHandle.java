package app.pin;

import com.efiAnalytics.iopins.config.PinConfiguration;

/**
 * An opened digital output together with its configuration, so it can be driven to its active or
 * shutdown state by name, and its pin, so it can be released.
 */
public class PinHandle implements PinOutput {

    private final PinOutput output;
    private final PinConfiguration configuration;
    private final PinDescriptor pin;

    PinHandle(PinOutput output, PinConfiguration configuration, PinDescriptor pin) {
        this.output = output;
        this.configuration = configuration;
        this.pin = pin;
    }

    @Override
    public void setHigh() {
        output.setHigh();
    }

    @Override
    public void setLow() {
        output.setLow();
    }

    public void activate() {
        set(configuration.getActivePinState());
    }

    public void shutdown() {
        set(configuration.getShutdownPinState());
    }

    public void release() {
        PlatformRegistry.getInstance().releasePin(pin);
    }

    private void set(String state) {
        if (PinState.HIGH.getStateName().equals(state)) {
            setHigh();
        } else {
            setLow();
        }
    }
}
