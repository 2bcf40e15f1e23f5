package app.digitalio;

/**
 * Told by the ShutdownManager when the countdown after key-off has run out.
 */
public interface ShutdownListener {

	void onShutdown();
}
