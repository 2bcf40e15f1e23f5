package servers;

import app.core.Device;
import params.ConfigException;
import slaves.SlaveRegistry;
import util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Dash Echo slave server: listens on its port and answers each line a client sends (a channel
 * name) with "name=value" from its device. It keeps only as many clients as the licence's
 * connection limit allows (SlaveRegistry.setHubPort); others are told so and closed.
 */
public class TcpSlaveServer {
	public static final String PORT_KEY = "port";

	protected final Device device;
	protected int port = 0;
	private ServerSocket serverSocket = null;
	private int connectionCount = 0;

	public TcpSlaveServer(Device device) {
		this.device = device;
	}

	public void setParameter(String key, Object value) throws ConfigException {
		if (!PORT_KEY.equals(key)) {
			throw new ConfigException("Unknown parameter " + key);
		}
		try {
			port = Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			throw new ConfigException("Invalid port " + value);
		}
	}

	public synchronized boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	public synchronized int getConnectionCount() {
		return connectionCount;
	}

	public synchronized void start() throws IOException {
		if (isRunning()) {
			return;
		}
		final ServerSocket socket = new ServerSocket(port);
		serverSocket = socket;
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					if (SlaveRegistry.acquireConnection()) {
						serve(client);
					} else {
						refuse(client);
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "Dash Echo TCP " + port);
		acceptor.setDaemon(true);
		acceptor.start();
		AppLog.info("Dash Echo server listening on port " + port);
	}

	private void refuse(Socket client) {
		try (Socket c = client; PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
			out.println("Dash Echo connection limit reached");
		} catch (IOException e) {
			// gone
		}
	}

	private void serve(Socket client) {
		synchronized (this) {
			connectionCount++;
		}
		Thread t = new Thread(() -> {
			try (Socket c = client;
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
				String line;
				while ((line = in.readLine()) != null) {
					out.println(answer(line.trim()));
				}
			} catch (IOException e) {
				// client gone
			} finally {
				synchronized (TcpSlaveServer.this) {
					connectionCount--;
				}
				SlaveRegistry.releaseConnection();
			}
		}, "Dash Echo client");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * "name=value" for a channel of the device, "name=?" for another name.
	 */
	protected String answer(String channel) {
		return channel + "=" + (device != null && device.isChannel(channel) ? String.valueOf(device.getChannelValue(channel)) : "?");
	}
}
