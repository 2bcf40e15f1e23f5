package util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * What the machine the program runs on is and supports.
 */
public class Platform {
	private static Boolean raspberryPi = null;

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
	}

	/**
	 * A Linux machine whose device tree model names a Raspberry Pi.
	 */
	public static synchronized boolean isRaspberryPi() {
		if (raspberryPi == null) {
			raspberryPi = false;
			Path model = Paths.get("/proc/device-tree/model");
			if (isLinux() && Files.isReadable(model)) {
				try {
					raspberryPi = new String(Files.readAllBytes(model)).contains("Raspberry Pi");
				} catch (IOException e) {
					raspberryPi = false;
				}
			}
		}
		return raspberryPi;
	}

	/**
	 * Pi4J drives the GPIO pins of a Raspberry Pi only.
	 */
	public static boolean supportsPi4j() {
		return isRaspberryPi();
	}

	/**
	 * Machines without GPIO pins use the simulated pins.
	 */
	public static boolean supportsSimulatedPins() {
		return !supportsPi4j();
	}

	/**
	 * Windows connects through its saved Wi-Fi profiles, so no passkey is asked for.
	 */
	public static boolean isPasskeyHidden() {
		return isWindows();
	}
}
