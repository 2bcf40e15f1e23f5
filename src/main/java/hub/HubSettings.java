package hub;

/**
 * Whether this machine acts as the local hub of the ECU connection.
 */
public class HubSettings {
	private static volatile boolean enabled = false;

	public static void setEnabled(boolean on) {
		enabled = on;
	}
}
