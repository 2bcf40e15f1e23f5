package comm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connection interfaces the comm drivers use, one instance per id; the first is the default.
 * The GPS has instances of its own (ControllerInterfaces) and takes only the options from here.
 */
public class CommDriverRegistry {

	static CommDriverRegistry instance = null;

	private final Map<String, ConnectionInterface> interfaces = newInterfaces();

	public static synchronized CommDriverRegistry getInstance() {
		if (instance == null) {
			instance = new CommDriverRegistry();
		}
		return instance;
	}

	private CommDriverRegistry() {
	}

	/**
	 * A new instance of each connection type by id; the first is the default.
	 */
	static Map<String, ConnectionInterface> newInterfaces() {
		Map<String, ConnectionInterface> interfaces = new LinkedHashMap<>();
		for (ConnectionInterface ci : List.of(new SerialInterface(), new EcuFileInterface())) {
			interfaces.put(ci.getInterfaceId(), ci);
		}
		return interfaces;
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
