package app.pin;

import com.efiAnalytics.iopins.config.PinConfiguration;

/**
 * An opened digital output together with its configuration, so it can be driven to its active or
 * shutdown state by name.
 */
public class PinHandle implements PinOutput {

    private final PinOutput output;
    private final PinConfiguration configuration;

    PinHandle(PinOutput output, PinConfiguration configuration) {
        this.output = output;
        this.configuration = configuration;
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

    private void set(String state) {
        if (PinState.HIGH.getStateName().equals(state)) {
            setHigh();
        } else {
            setLow();
        }
    }
}
