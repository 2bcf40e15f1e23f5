package comm;

import java.util.Map;

/**
 * The GPS's own connection interfaces, one instance per id of the same types as CommDriverRegistry;
 * the first is the default.
 */
public class ControllerInterfaces {

	static ControllerInterfaces instance = null;

	private final Map<String, ConnectionInterface> interfaces = CommDriverRegistry.newInterfaces();

	public static synchronized ControllerInterfaces getInstance() {
		if (instance == null) {
			instance = new ControllerInterfaces();
		}
		return instance;
	}

	private ControllerInterfaces() {
	}

	public ConnectionOption getDefaultConfig() {
		ConnectionInterface ci = interfaces.values().iterator().next();
		return new ConnectionOption(ci.getInterfaceId(), ci.getName());
	}

	public ConnectionInterface getInterface(String id) {
		ConnectionInterface ci = interfaces.get(id);
		if (ci == null) {
			throw new IllegalArgumentException("Unknown connection type: " + id);
		}
		return ci;
	}
}
