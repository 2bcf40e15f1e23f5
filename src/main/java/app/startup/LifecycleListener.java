package app.startup;

/**
 * Told when the connection of ConnectionManager starts and stops.
 */
public interface LifecycleListener {
	void onStarted();

	void onStopped();
}
