/*
 * Callback for receiving a pin's new state after it changes.
 */
package app.digitalio;

import app.pin.PinDescriptor;
import app.pin.PinState;

public interface PinStateListener {

	void onPinStateChanged(PinDescriptor pin, PinState state);
}
