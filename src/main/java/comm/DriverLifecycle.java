package comm;

/**
 * A comm driver that keeps settings: flushSettings applies the interface values set since its
 * beginUpdate, storeSettings stores them for the driver's device.
 */
public interface DriverLifecycle {

	public void flushSettings();

	public void storeSettings();
}
