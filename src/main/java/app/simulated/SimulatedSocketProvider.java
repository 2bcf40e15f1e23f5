/*
 * Provides twelve simulated pins whose levels live in maps guarded by the provider's own lock,
 * with a daemon thread that accepts socket clients and one daemon thread per client. Levels change
 * either from socket requests or from the PinOutput handles that provisionOutput returns, and both
 * paths end in setLevel. setLevel records the level and, only when it differs, calls the pin's
 * listener outside the lock. The outputs map marks which pins are outputs now, and the driven set
 * marks pins a client has set, so a later provisionInput keeps that level instead of applying the
 * pull.
 */
package app.simulated;

import app.digitalio.PinStateListener;
import app.pin.PinDescriptor;
import app.pin.PinOption;
import app.pin.PinOutput;
import app.pin.PinPlatformLoader;
import app.pin.PinProvider;
import app.pin.PinResistance;
import app.pin.PinState;
import app.pin.PlatformInfo;

import config.AppProperties;

import util.AppLog;

import com.efiAnalytics.iopins.config.PinConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pins for machines without GPIO: SIM 1 to SIM 10 do digital input and output, SIM 11 input only,
 * SIM 12 output only. An input reads the level last set for it over the socket, else its pull
 * (pull-up when none is set). Their levels are reached over a TCP port on the loopback address (property
 * {@link #PORT_PROPERTY}), one line per request: "&lt;pin name&gt; HIGH|LOW" sets the level an input
 * reads, "&lt;pin name&gt;" asks for the level; each is answered with "&lt;pin name&gt; HIGH|LOW".
 */
public class SimulatedSocketProvider implements PinProvider {

	public static final String PORT_PROPERTY = "simulatedPinPort";
	public static final int DEFAULT_PORT = 9190;

	/**
	 * Insertion-ordered so getPins lists SIM 1 to SIM 12 in order.
	 */
	private final Map<String, SimulatedPin> pins = new LinkedHashMap<>();
	/**
	 * Every pin has an entry from construction on, starting LOW, so request and provisionInput
	 * never read null here.
	 */
	private final Map<String, PinState> levels = new HashMap<>();
	private final Map<String, PinStateListener> listeners = new HashMap<>();
	/**
	 * Configuration of each pin provisioned as output; shutdown uses its shutdown state, and
	 * socket writes to these pins are refused.
	 */
	private final Map<String, PinConfiguration> outputs = new HashMap<>();
	/**
	 * Never cleared, so once a client sets a pin, provisionInput keeps that level over the pull
	 * from then on.
	 */
	private final Set<String> driven = new HashSet<>();
	/**
	 * Null when the port could not be opened; getPort then returns -1.
	 */
	private ServerSocket server;

	public SimulatedSocketProvider() {
		for (int i = 1; i <= 12; i++) {
			EnumSet modes = EnumSet.noneOf(PinOption.class);
			if (i != 12) {
				modes.add(PinOption.DIGITAL_INPUT);
			}
			if (i != 11) {
				modes.add(PinOption.DIGITAL_OUTPUT);
			}
			SimulatedPin pin = new SimulatedPin("SIM " + i, modes);
			pins.put(pin.getName(), pin);
			levels.put(pin.getName(), PinState.LOW);
		}
		// DEFAULT_PORT is passed as the fallback, and the long result is narrowed to int.
		int port = (int) AppProperties.getInstance().getLong(PORT_PROPERTY, DEFAULT_PORT);
		try {
			// Backlog 10 and bound to the loopback address, so only local clients can connect.
			server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
			Thread t = new Thread(this::serve, "SimulatedPins:" + port);
			// Daemon so the accept loop does not keep the JVM running.
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			AppLog.error("Simulated pins: cannot listen on port " + port + ": " + e.getLocalizedMessage());
		}
	}

	public int getPort() {
		return server == null ? -1 : server.getLocalPort();
	}

	@Override
	public String getPlatformId() {
		return PinPlatformLoader.socketsConnectorName;
	}

	@Override
	public List<PinDescriptor> getPins() {
		return new ArrayList<>(pins.values());
	}

	@Override
	public PinDescriptor findPin(String pinName) {
		return pins.get(pinName);
	}

	@Override
	public PlatformInfo getAttributes() {
		return new PlatformInfo() {
			@Override
			public String getAttribute(String name) {
				switch (name) {
					case "PlatformName":
						return PinPlatformLoader.simulatedPlatformName;
					case "HardwareModel":
						return "Simulated pins on loopback TCP port " + getPort();
					default:
						return "Unsupported attribute: " + name;
				}
			}

			@Override
			public String getDefaultAttribute() {
				return getAttribute("PlatformName");
			}
		};
	}

	@Override
	public void provisionInput(PinDescriptor pin, PinConfiguration configuration, PinStateListener stateListener) {
		PinState level;
		synchronized (this) {
			String pull = configuration.getAssignedPinResistance();
			// The pull applies only to pins no client has set and only when it is not OFF. A null
			// pull also counts as not OFF, so only PULL_DOWN gives LOW and anything else gives
			// HIGH; e.g. null pull on untouched SIM 3 makes it HIGH.
			if (!driven.contains(pin.getName()) && !PinResistance.OFF.name().equals(pull)) {
				levels.put(pin.getName(), PinResistance.PULL_DOWN.name().equals(pull) ? PinState.LOW : PinState.HIGH);
			}
			// Removing the output entry lets clients drive this pin again after it had been an
			// output.
			outputs.remove(pin.getName());
			listeners.put(pin.getName(), stateListener);
			level = levels.get(pin.getName());
		}
		// Reports the starting level at once, outside the lock; stateListener must not be null
		// here.
		stateListener.onPinStateChanged(pin, level);
	}

	@Override
	public PinOutput provisionOutput(PinDescriptor pin, PinConfiguration configuration, PinStateListener stateListener) {
		synchronized (this) {
			outputs.put(pin.getName(), configuration);
			// The old listener is dropped first so a null stateListener leaves the pin with none.
			listeners.remove(pin.getName());
			if (stateListener != null) {
				listeners.put(pin.getName(), stateListener);
			}
			// Any initial state but HIGH, including null, gives LOW; the level is stored directly,
			// so no listener hears the initial level.
			levels.put(pin.getName(), PinState.HIGH.getValue().equals(configuration.getInitialPinState()) ? PinState.HIGH : PinState.LOW);
		}
		return new PinOutput() {
			@Override
			public void setHigh() {
				setLevel(pin.getName(), PinState.HIGH);
			}

			@Override
			public void setLow() {
				setLevel(pin.getName(), PinState.LOW);
			}
		};
	}

	/**
	 * Releases one pin, leaving its level as it is.
	 */
	@Override
	public void release(PinDescriptor pin) {
		synchronized (this) {
			outputs.remove(pin.getName());
			listeners.remove(pin.getName());
		}
	}

	/**
	 * Puts the outputs to their shutdown states and releases every pin.
	 */
	@Override
	public void shutdown() {
		Map<String, PinConfiguration> released;
		synchronized (this) {
			// Copies and clears under the lock, then sets levels outside it; because listeners are
			// already cleared, these shutdown changes notify no one.
			released = new HashMap<>(outputs);
			outputs.clear();
			listeners.clear();
		}
		for (Map.Entry<String, PinConfiguration> e : released.entrySet()) {
			String state = e.getValue().getShutdownPinState();
			if (state != null) {
				// valueOf throws IllegalArgumentException for any state other than exactly HIGH or
				// LOW.
				setLevel(e.getKey(), PinState.valueOf(state));
			}
		}
	}

	/**
	 * Sets a pin's level and tells its listener when the level changed.
	 */
	void setLevel(String pinName, PinState level) {
		PinStateListener listener;
		synchronized (this) {
			// Map.put returns the previous level, so an unchanged level returns early without
			// logging or notifying.
			if (levels.put(pinName, level) == level) {
				return;
			}
			listener = listeners.get(pinName);
		}
		AppLog.debug(pinName + " went " + level);
		if (listener != null) {
			// Called outside the lock, so the listener may call back into this provider.
			listener.onPinStateChanged(pins.get(pinName), level);
		}
	}

	private void serve() {
		// An accept failure is logged and the loop tries again; it ends only when the server
		// socket is closed.
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> handle(socket), "SimulatedPinClient");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				AppLog.error("Simulated pins: " + e.getLocalizedMessage());
			}
		}
	}

	private void handle(Socket socket) {
		// Closes the socket when the client ends its input or an I/O error occurs; the writer
		// flushes on each println.
		try (Socket s = socket;
			 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				// Trimming keeps surrounding spaces and a trailing carriage return out of the pin
				// name.
				out.println(request(line.trim()));
			}
		} catch (IOException e) {
			AppLog.debug("Simulated pins client: " + e.getLocalizedMessage());
		}
	}

	String request(String line) {
		String name = line;
		PinState level = null;
		// The last space may separate a level: "SIM 3 high" gives name "SIM 3" and level HIGH,
		// while in "SIM 3" the last word "3" is not a level, so the whole line stays the name.
		int space = line.lastIndexOf(' ');
		if (space > 0) {
			try {
				level = PinState.valueOf(line.substring(space + 1).toUpperCase());
				name = line.substring(0, space).trim();
			} catch (IllegalArgumentException e) {
				level = null;
			}
		}
		if (!pins.containsKey(name)) {
			return "ERROR no pin " + name;
		}
		if (level != null) {
			synchronized (this) {
				// Output pins cannot be driven from the socket; an accepted pin is marked driven
				// before its level is set.
				if (outputs.containsKey(name)) {
					return "ERROR " + name + " is an output";
				}
				driven.add(name);
			}
			setLevel(name, level);
		}
		synchronized (this) {
			// Answers with the stored level, which after a set request is the new one unless
			// another thread changed it in between.
			return name + " " + levels.get(name);
		}
	}

	/**
	 * A simulated pin.
	 */
	static class SimulatedPin implements PinDescriptor {
		private final String name;
		private final EnumSet modes;

		SimulatedPin(String name, EnumSet modes) {
			this.name = name;
			this.modes = modes;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			// Lists the modes in enum order, e.g. "Simulated [DIGITAL_INPUT, DIGITAL_OUTPUT]".
			return "Simulated " + modes;
		}

		@Override
		public String getCategory() {
			return PinPlatformLoader.simulatedPlatformName;
		}

		@Override
		public EnumSet getSupportedModes() {
			return modes;
		}

		@Override
		public String getPlatformId() {
			return PinPlatformLoader.socketsConnectorName;
		}

		@Override
		public String getProviderName() {
			// PlatformRegistry.providerOf looks the provider up by this name, so the provider must
			// be added under it.
			return PinPlatformLoader.simulatedPlatformName;
		}
	}
}
