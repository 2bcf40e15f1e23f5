package slaves;

import app.core.Device;
import servers.TcpSlaveServer;
import util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Dash Echo slave servers of each device, and the licence's connection limit that all of
 * them share.
 */
public class SlaveRegistry {
	private static final Map<Device, SlaveRegistry> registries = new HashMap<>();
	private static int connectionLimit = 0;
	private static int connections = 0;

	private final List<TcpSlaveServer> servers = new ArrayList<>();

	public static synchronized SlaveRegistry forDevice(Device device) {
		return registries.computeIfAbsent(device, d -> new SlaveRegistry());
	}

	/**
	 * Sets the number of connections the licence allows, for all servers.
	 */
	public static synchronized void setHubPort(int limit) {
		connectionLimit = limit;
	}

	public static synchronized boolean acquireConnection() {
		if (connections >= connectionLimit) {
			return false;
		}
		connections++;
		return true;
	}

	public static synchronized void releaseConnection() {
		connections--;
	}

	public synchronized boolean isRunning() {
		for (TcpSlaveServer server : servers) {
			if (server.isRunning()) {
				return true;
			}
		}
		return false;
	}

	public synchronized int getServerCount() {
		return servers.size();
	}

	public synchronized void addServer(TcpSlaveServer server) {
		servers.add(server);
	}

	/**
	 * Starts the servers that are not listening yet.
	 */
	public synchronized void poll() {
		for (TcpSlaveServer server : servers) {
			if (!server.isRunning()) {
				try {
					server.start();
				} catch (IOException e) {
					AppLog.error("Dash Echo server failed to start: " + e.getLocalizedMessage());
				}
			}
		}
	}

	public synchronized int getConnectionCount() {
		int count = 0;
		for (TcpSlaveServer server : servers) {
			count += server.getConnectionCount();
		}
		return count;
	}
}
