package app.monitor;

/**
 * Told when a monitor's active expression turns true, and when its inactive expression does.
 */
public interface MonitorCallback {

	void onActive();

	void onInactive();
}
