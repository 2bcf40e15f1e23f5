package app.core;

/**
 * Told when the current device is enabled (a project with it is open) and disabled.
 */
public interface LifecycleListener {

	void onEnable(Device device);

	void onDisable(Device device);

	void onReset(Device device);
}
