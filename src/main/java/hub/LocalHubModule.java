package hub;

/**
 * The module that serves the ECU connection from this machine.
 */
public class LocalHubModule {
	private static LocalHubModule instance = null;

	public static synchronized LocalHubModule getInstance() {
		if (instance == null) {
			instance = new LocalHubModule();
		}
		return instance;
	}
}
