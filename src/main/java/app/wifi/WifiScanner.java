/*
 * Discovers, reports and changes the wireless connection by running platform tools and parsing
 * their text output line by line. It uses netsh on Windows and iwlist and wpa_cli on Linux; on
 * other platforms the public methods return an empty list, "Not Supported" or false. The Windows
 * scan refills the shared networksBySsid map that getSignalStrength reads, so signal lookups
 * reflect the latest Windows scan. A command that fails to run or read is logged, and the method
 * returns what it had gathered or its default.
 */
package app.wifi;

import util.AppLog;
import util.Platform;
import util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiScanner {

	/**
	 * Cleared and refilled only by scanWindows, so on Linux it stays empty and getSignalStrength
	 * returns null.
	 */
	private static Map<String, WifiNetwork> networksBySsid = new HashMap<>();

	public static List scanNetworks(String interfaceName) {
		if (Platform.isWindows()) {
			return scanWindows(interfaceName);
		} else if (Platform.isLinux()) {
			return scanLinux(interfaceName);
		}

		return new ArrayList();
	}

	/**
	 * Returns the ssid, "" when the tool reports none or fails, or "Not Supported" on other
	 * platforms.
	 */
	public static String getConnectedSsid() {
		if (Platform.isWindows()) {
			return getConnectedSsidWindows();
		} else if (Platform.isLinux()) {
			return getConnectedSsidLinux();
		}

		return "Not Supported";
	}

	private static List scanLinux(String interfaceName) {
		List networks = new ArrayList();
		try {
			Process p = Runtime.getRuntime().exec("sudo iwlist " + interfaceName + " scan");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Each "Channel" line starts a fresh record that the following ESSID, Quality and
			// Encryption lines fill. The record is listed when its ESSID is read, and later lines
			// still update that same listed object.
			WifiNetwork network = new WifiNetwork();

			while ((line = input.readLine()) != null) {
				String trimmedLine = line.trim();
				if (trimmedLine.startsWith("Channel")) {
					network = new WifiNetwork();
					continue;
				} else if (trimmedLine.startsWith("ESSID")) {
					String ssid = trimmedLine.substring(trimmedLine.indexOf(":") + 1, trimmedLine.length()).trim();
					ssid = StringUtil.replace(ssid, "\"", "");
					network.setSsid(ssid);
					// A network with an empty ESSID, once its quotes are removed, is left out of
					// the list.
					if (!ssid.trim().isEmpty()) {
						networks.add(network);
					}
					continue;
				} else if (trimmedLine.startsWith("Quality")) {
					// Example: "Quality=35/70  Signal level=-68 dBm" gives the value "35/70", then
					// 35*100/70 = 50.0, which is formatted by StringUtil.format with 0 as its
					// second argument. The result is stored with "%".
					if (trimmedLine.contains("=") && trimmedLine.contains("/")) {
						String signal = parseQuality(trimmedLine);
						if (!signal.isEmpty()) {
							network.setSignal(signal + "%");
						}
					}
					continue;
				} else if (trimmedLine.startsWith("Encryption")) {
					if (trimmedLine.contains(":")) {
						// The text after the colon is compared untrimmed, so only exactly "off"
						// counts as Open and anything else is Encrypted.
						String encState = trimmedLine.substring(trimmedLine.indexOf(":") + 1);
						if (encState.equals("off")) {
							network.setSecurity("Open");
						} else {
							network.setSecurity("Encrypted");
						}
					}
					continue;
				}
			}
			input.close();

		} catch (Exception err) {
			AppLog.error( "Failed to get available WiFi. Error: " + err.getLocalizedMessage());
		}
		return networks;
	}

	// Turns a "Quality=x/y ..." line into a percentage.
	private static String parseQuality(String trimmedLine) {
		// Any parse failure, such as no space after the value or no denominator, returns "" and
		// the caller leaves the signal unset. A zero denominator gives Infinity rather than an
		// exception.
		try {
			String val = trimmedLine.substring(trimmedLine.indexOf("=") + 1, trimmedLine.length()).trim();
			val = val.substring(0, val.indexOf(" "));
			String []fraction = val.split("/");
			float num = Float.parseFloat(fraction[0]);
			float denom = Float.parseFloat(fraction[1]);
			float percentage = (num * 100.0f) / denom;
			return StringUtil.format(percentage, 0);
		} catch (Exception ex) {
		}
		return "";
	}

	// Names of the saved WLAN profiles.
	private static List listProfiles() {
		List profiles = new ArrayList();
		try {
			Process p = Runtime.getRuntime().exec("cmd.exe /c netsh wlan show profiles");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				String trimmedLine = line.trim();
				// Every trimmed line with non-empty text after its first colon is taken as a
				// profile name.
				if (trimmedLine.contains(":")) {
					String profileName = trimmedLine.substring(trimmedLine.indexOf(":") + 1, trimmedLine.length()).trim();
					if(!profileName.isEmpty()) {
						profiles.add(profileName);
					}
				}
			}
			input.close();
		} catch (Exception err) {
			AppLog.error( "Failed to get available WiFi. Error: " + err.getLocalizedMessage());
		}
		return profiles;
	}

	private static List scanWindows(String interfaceName) {
		List networks = new ArrayList();
		// Cleared first so the map holds only networks from this scan.
		networksBySsid.clear();
		List profiles = listProfiles();
		try {
			Process p = Runtime.getRuntime().exec("cmd.exe /c netsh wlan show networks mode=Bssid");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Once netsh has started, the list always begins with a record whose ssid is "", even
			// when no network is found.
			WifiNetwork network = new WifiNetwork();
			network.setSsid("");
			networks.add(network);
			while ((line = input.readLine()) != null) {
				String trimmedLine = line.trim();
				// Matches "SSID n : name" lines; "BSSID" lines do not start with "SSID" and are
				// skipped.
				if (trimmedLine.startsWith("SSID") && trimmedLine.contains(":")) {
					String ssid = trimmedLine.substring(trimmedLine.indexOf(":") + 1, trimmedLine.length()).trim();
					if(!ssid.isEmpty()) {
						network = new WifiNetwork();
						// Only ssids that match a saved profile go into the returned list, but
						// every named ssid goes into networksBySsid.
						if(profiles.contains(ssid)) {
							networks.add(network);
						}
						network.setSsid(ssid);
						networksBySsid.put(ssid, network);
					} else {
						// A nameless network sets the record to null, so its Auth and Signal lines
						// are ignored until the next SSID line.
						network = null;
					}
				} else if(network != null && trimmedLine.startsWith("Auth")) {
					network.setSecurity(trimmedLine.substring(trimmedLine.indexOf(":") + 1, trimmedLine.length()));
				} else if(network != null && trimmedLine.startsWith("Sign")) {
					// With several BSSIDs per SSID, each Signal line overwrites the previous one,
					// so the last BSSID's value, as netsh prints it, is kept.
					String signal = trimmedLine.substring(trimmedLine.indexOf(":") + 1, trimmedLine.length()).trim();
					network.setSignal(signal);
				}
			}
			input.close();
		} catch (Exception err) {
			AppLog.error( "Failed to get available WiFi. Error: " + err.getLocalizedMessage());
		}
		return networks;
	}

	public static String getSignalStrength(String ssid) {
		WifiNetwork wn = networksBySsid.get(ssid);
		if(wn == null) {
			return null;
		} else {
			return wn.getSignal();
		}
	}

	private static String getConnectedSsidWindows() {
		try {
			Process p = Runtime.getRuntime().exec("cmd.exe /c netsh wlan show interfaces");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null) {
				String trimmedLine = line.trim();
				// The first "Profile" line with a colon gives the answer.
				if (trimmedLine.startsWith("Profile")) {
					if(!trimmedLine.contains(":")) {
						continue;
					}
					input.close();
					return trimmedLine.substring(trimmedLine.indexOf(":") + 1, trimmedLine.length()).trim();
				}
			}
			input.close();
		} catch (Exception err) {
			AppLog.error( "Failed to get available WiFi. Error: " + err.getLocalizedMessage());
		}
		return "";
	}

	private static String getConnectedSsidLinux() {
		try {
			Process p = Runtime.getRuntime().exec("wpa_cli status");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null) {
				String trimmedLine = line.trim();
				// Only the first line starting with "ssid" and holding "=" is used; "bssid=" lines
				// do not match.
				if (trimmedLine.startsWith("ssid")) {
					if(!trimmedLine.contains("=")) {
						continue;
					}
					input.close();
					return trimmedLine.substring(trimmedLine.indexOf("=") + 1, trimmedLine.length()).trim();
				}
			}
			input.close();
		} catch (Exception err) {
			AppLog.error( "Failed to get available WiFi. Error: " + err.getLocalizedMessage());
		}
		return "";
	}

	/**
	 * On Windows only the ssid is passed to netsh.
	 */
	public static boolean connect(String ssid, String password) {
		if (Platform.isWindows()) {
			return connectWindows(ssid, password);
		} else if (Platform.isLinux()) {
			return connectLinux(ssid, password);
		} else {
			AppLog.warn("Connect to ssid not supported on this platform.");
		}
		return false;
	}

	private static boolean connectWindows(String ssid, String password) {
		try {
			// netsh is started directly so the ssid is never parsed by a shell.
			Process p = Runtime.getRuntime().exec(new String[] {"netsh", "wlan", "connect", ssid});
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null) {
				String trimmedLine = line.trim();
				// The result is decided by the first "Profile" line with a colon, matched
				// case-insensitively for "success"; it is false when no such line appears.
				if (trimmedLine.startsWith("Profile")) {
					if(!trimmedLine.contains(":")) {
						continue;
					}
					String status = trimmedLine.toLowerCase();
					input.close();
					return status.contains("success");
				}
			}
			input.close();
		} catch (Exception err) {
			AppLog.error( "Failed to get available WiFi. Error: " + err.getLocalizedMessage());
		}
		return false;
	}

	// Adds a network with the ssid and the password as its psk (none: an open network) to the
	// supplicant, selects it and saves the configuration. Success: wpa_cli accepted every step.
	private static boolean connectLinux(String ssid, String password) {
		// add_network answers with the new numeric id. Any other answer, including "" after a
		// failure, stops before anything is set.
		String id = wpaCli("add_network");
		if (!id.matches("\\d+") || !wpaCli("set_network", id, "ssid", "\"" + ssid + "\"").equals("OK")) {
			return false;
		}
		// A null or empty password makes the network open through key_mgmt NONE; otherwise the
		// password, quoted, becomes the psk.
		String accepted = password == null || password.isEmpty() ? wpaCli("set_network", id, "key_mgmt", "NONE")
				: wpaCli("set_network", id, "psk", "\"" + password + "\"");
		// Short-circuits, so steps after the first answer other than "OK" never run.
		return accepted.equals("OK") && wpaCli("select_network", id).equals("OK") && wpaCli("save_config").equals("OK");
	}

	// Runs wpa_cli (no shell parses the arguments) and returns the last line of its answer.
	private static String wpaCli(String... args) {
		String answer = "";
		try {
			// Example: wpaCli("set_network", "0", "ssid", "\"home\"") runs ["wpa_cli",
			// "set_network", "0", "ssid", "\"home\""].
			String[] command = new String[args.length + 1];
			command[0] = "wpa_cli";
			System.arraycopy(args, 0, command, 1, args.length);
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			// Keeps only the last trimmed line, so the answer is "" when wpa_cli prints nothing or
			// fails to run.
			while ((line = input.readLine()) != null) {
				answer = line.trim();
			}
			input.close();
		} catch (Exception err) {
			AppLog.error( "Failed to configure WiFi. Error: " + err.getLocalizedMessage());
		}
		return answer;
	}

	public static boolean disconnect() {
		if (Platform.isWindows()) {
			return disconnectWindows();
		} else if (Platform.isLinux()) {
			return disconnectLinux();
		} else {
			AppLog.warn("Connect to ssid not supported on this platform.");
		}
		return false;
	}

	private static boolean disconnectWindows() {
		try {
			Process p = Runtime.getRuntime().exec("cmd.exe /c netsh wlan disconnect");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			// Returns true as soon as netsh prints any line, whatever its text, and false when it
			// prints nothing.
			while ((line = input.readLine()) != null) {
				AppLog.info("disconnected from wifi");
				input.close();
				return true;
			}
			input.close();
		} catch (Exception err) {
			AppLog.error( "Failed to get available WiFi. Error: " + err.getLocalizedMessage());
		}
		return false;
	}

	private static boolean disconnectLinux() {
		// True only when wpa_cli's last output line is exactly "OK".
		return wpaCli("disconnect").equals("OK");
	}

}
