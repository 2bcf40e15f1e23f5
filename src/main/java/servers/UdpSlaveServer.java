/*
 * Answers channel-name datagrams the way its TCP parent answers lines, but over one DatagramSocket
 * read by a single daemon thread. start opens the socket on the inherited port and then, while it
 * stays open, loops: receive, admit the sender, build the reply with the inherited answer and send
 * it back. A sender is admitted on its first datagram by taking a slot from SlaveRegistry. From
 * then on its address stays in clients, and getConnectionCount reports how many are there.
 */
package servers;

import app.core.Device;
import slaves.SlaveRegistry;
import util.AppLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The Dash Echo slave server over UDP: each datagram names a channel and is answered with
 * "name=value". Clients count from their first datagram, up to the licence's connection limit.
 */
public class UdpSlaveServer extends TcpSlaveServer {
	private DatagramSocket socket = null;
	private final Set<SocketAddress> clients = new HashSet<>();

	public UdpSlaveServer(Device device) {
		super(device);
	}

	@Override
	public synchronized boolean isRunning() {
		return socket != null && !socket.isClosed();
	}

	@Override
	public synchronized int getConnectionCount() {
		return clients.size();
	}

	@Override
	public synchronized void start() throws IOException {
		if (isRunning()) {
			return;
		}
		final DatagramSocket s = new DatagramSocket(port);
		socket = s;
		Thread t = new Thread(() -> {
			// One buffer is reused for every receive, so a datagram longer than 512 bytes is cut
			// to its first 512.
			byte[] buffer = new byte[512];
			while (!s.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					s.receive(packet);
					// Datagrams from senders that got no slot are dropped with no reply.
					if (!isClient(packet.getSocketAddress())) {
						continue;
					}
					String channel = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
					byte[] reply = answer(channel).getBytes(StandardCharsets.UTF_8);
					s.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				} catch (IOException e) {
					// closed
				}
			}
		}, "Dash Echo UDP " + port);
		t.setDaemon(true);
		t.start();
		AppLog.info("Dash Echo UDP server listening on port " + port);
	}

	/**
	 * A known sender passes at once; a new one is added only when acquireConnection grants a slot,
	 * because && skips add when that returns false.
	 */
	private synchronized boolean isClient(SocketAddress address) {
		return clients.contains(address) || (SlaveRegistry.acquireConnection() && clients.add(address));
	}
}
