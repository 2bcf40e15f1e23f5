package comm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connection interfaces the comm drivers and the GPS can use, one instance per id; the first
 * is the default.
 */
public class CommDriverRegistry {

	static CommDriverRegistry instance = null;

	private final Map<String, ConnectionInterface> interfaces = new LinkedHashMap<>();

	public static synchronized CommDriverRegistry getInstance() {
		if (instance == null) {
			instance = new CommDriverRegistry();
		}
		return instance;
	}

	private CommDriverRegistry() {
		add(new SerialInterface());
		add(new EcuFileInterface());
	}

	private void add(ConnectionInterface ci) {
		interfaces.put(ci.getInterfaceId(), ci);
	}

	public List<ConnectionOption> getInterfaceOptions() {
		List<ConnectionOption> options = new ArrayList<>();
		for (ConnectionInterface ci : interfaces.values()) {
			options.add(new ConnectionOption(ci.getInterfaceId(), ci.getName()));
		}
		return options;
	}

	public ConnectionOption getDefaultConfig() {
		return getInterfaceOptions().get(0);
	}

	public ConnectionInterface getInterface(String id) {
		ConnectionInterface ci = interfaces.get(id);
		if (ci == null) {
			throw new IllegalArgumentException("Unknown connection type: " + id);
		}
		return ci;
	}
}
