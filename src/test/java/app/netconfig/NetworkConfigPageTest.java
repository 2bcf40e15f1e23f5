/*
 * Renders the networking page with request parameters. It checks what the page reads from the
 * Wi-Fi scan and status files named by IWLIST_SCAN_FILE and WPA_CLI_STATUS_FILE, and what it
 * stores for port and password. Each test writes those files itself, so the page output follows
 * from their content. A new temp app folder per test keeps saved properties apart. The last test
 * starts the server to check that a saved password is enforced with HTTP Basic authentication.
 */
package app.netconfig;

import app.config.Defaults;
import config.AppProperties;
import R.ServerLauncher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The network page: the iwlist scan and the choice of a network through the stand-ins in
 * stubs/bin (surefire names their files in IWLIST_SCAN_FILE and WPA_CLI_STATUS_FILE), the port
 * and password settings.
 */
class NetworkConfigPageTest {
	@TempDir
	File appDir;

	@BeforeEach
	void setUp() {
		System.setProperty("app.dir", appDir.getPath());
	}

	/**
	 * Posts a save with port and password. The last render argument is false here, unlike the
	 * other page tests.
	 */
	private static String save(String port, String password) throws IOException {
		return new NetworkConfigPage().render("networking", TestProjects.params("action", "save", "configPort", port, "configPassword", password), false);
	}

	/**
	 * Reads through a new AppProperties object rather than getInstance(), and a missing key gives
	 * an empty string.
	 */
	private static String stored(String key) {
		return new AppProperties().getString(key, "");
	}

	@Test
	void scannedNetworksAreListedWithSignalAndConnectedOneSelected() throws IOException {
		String scan = System.getenv("IWLIST_SCAN_FILE");
		String status = System.getenv("WPA_CLI_STATUS_FILE");
		assertNotNull(scan, "run through mvn: surefire sets IWLIST_SCAN_FILE");
		assertNotNull(status, "run through mvn: surefire sets WPA_CLI_STATUS_FILE");
		// The parent folder may not exist yet.
		Files.createDirectories(Paths.get(scan).getParent());
		// Three cells: an encrypted one whose name holds a <, an open one, and one with an empty
		// ESSID.
		Files.write(Paths.get(scan), String.join("\n", "wlan0     Scan completed :",
				"          Cell 01 - Address: 00:11:22:33:44:55", "                    Channel:6",
				"                    Quality=70/70  Signal level=-30 dBm", "                    Encryption key:on",
				"                    ESSID:\"Home<Net\"", "          Cell 02 - Address: 00:11:22:33:44:66",
				"                    Channel:11", "                    Quality=35/70  Signal level=-70 dBm",
				"                    Encryption key:off", "                    ESSID:\"Cafe\"",
				"          Cell 03 - Address: 00:11:22:33:44:77", "                    Channel:1",
				"                    Quality=20/70  Signal level=-80 dBm", "                    ESSID:\"\"", "")
				.getBytes(StandardCharsets.UTF_8));
		// Marks the Cafe cell as the connected network.
		Files.write(Paths.get(status), "bssid=00:11:22:33:44:66\nssid=Cafe\nwpa_state=COMPLETED\n".getBytes(StandardCharsets.UTF_8));

		String html = new NetworkConfigPage().render("networking", new Properties(), false);
		// Quality 70/70 shows as 100%, and the < in the name is escaped in both the value and the
		// label.
		assertTrue(html.contains("<option value=\"Home&lt;Net\">Home&lt;Net (100%)</option>"), html);
		// Quality 35/70 gives 50%, and the connected network is preselected.
		assertTrue(html.contains("<option value=\"Cafe\" selected>Cafe (50%)</option>"), html);
		// Splitting on <option gives one more piece than there are options, so a count of 2 means
		// the cell with the empty ESSID is not listed.
		assertEquals(2, html.split("<option").length - 1, html);
		assertTrue(html.contains("Connected to: Cafe"), html);
	}

	private static String choose(String ssid, String passkey) throws IOException {
		return new NetworkConfigPage().render("networking", TestProjects.params("action", "save", "ssid", ssid, "passkey", passkey), false);
	}

	@Test
	void choosingANetworkConnectsAndChoosingNoneDisconnects() throws IOException {
		Path scan = Paths.get(System.getenv("IWLIST_SCAN_FILE"));
		Files.createDirectories(scan.getParent());
		// A bare scan of three names, with the status DISCONNECTED so nothing is connected at the
		// start.
		Files.write(scan, "Channel:1\nESSID:\"Home\"\nChannel:6\nESSID:\"Cafe\"\nChannel:11\nESSID:\"Office\"\n".getBytes(StandardCharsets.UTF_8));
		Files.write(Paths.get(System.getenv("WPA_CLI_STATUS_FILE")), "wpa_state=DISCONNECTED\n".getBytes(StandardCharsets.UTF_8));

		String html = choose("Cafe", "cafe2024");
		assertTrue(html.contains("Wi-Fi Successfully Connected to Cafe."), html);
		html = new NetworkConfigPage().render("networking", new Properties(), false);
		assertTrue(html.contains("Connected to: Cafe") && html.contains("<option value=\"Cafe\" selected>"), html);
		// An empty passkey is accepted as well.
		assertTrue(choose("Office", "").contains("Wi-Fi Successfully Connected to Office."));
		assertTrue(new NetworkConfigPage().render("networking", new Properties(), false).contains("Connected to: Office"));
		// An empty ssid disconnects, after which no network is shown as connected or selected.
		assertTrue(choose("", "").contains("Wi-Fi Disconnected."));
		html = new NetworkConfigPage().render("networking", new Properties(), false);
		assertFalse(html.contains("Connected to:") || html.contains(" selected>"), html);
	}

	@Test
	void portIsSavedWarnedOrRefused() throws IOException {
		// 8117 is stored with only the restart note.
		String html = save("8117", "");
		assertTrue(html.contains("Note: New Port will be used after restart."), html);
		assertFalse(html.contains("requires root access"), html);
		assertEquals("8117", stored(AppProperties.PORT_PROPERTY));

		// 80 is stored too, but the page adds the root access warning.
		html = save("80", "");
		assertTrue(html.contains("requires root access") && html.contains("New Port will be used"), html);
		assertEquals("80", stored(AppProperties.PORT_PROPERTY));

		// A non-numeric port is refused, and the stored value stays 80 from the step before.
		html = save("eighty", "");
		assertTrue(html.contains("Invalid Configuration Server Port. Must be numeric integer!"), html);
		assertEquals("80", stored(AppProperties.PORT_PROPERTY));
	}

	@Test
	void savedPasswordIsEscapedInTheForm() throws IOException {
		// The quote and the < are escaped as &quot; and &lt; when the password is shown back.
		String html = save("8080", "a\"b<c");
		assertTrue(html.contains("name=\"configPassword\" value=\"a&quot;b&lt;c\">"), html);
	}

	@Test
	void savedPortAndPasswordApplyAtTheNextServerStart() throws IOException {
		// The port and password saved here are what the server started below uses.
		String html = save("18107", "s3cret");
		assertTrue(html.contains("Password updated, it will take effect after restart!"), html);
		assertEquals("s3cret", stored(AppProperties.CONFIG_PASSWORD_KEY));
		ServerLauncher.start();
		try {
			URL url = new URL("http://localhost:18107/index.html?pageId=networking");
			// Without credentials the server answers 401.
			assertEquals(401, ((HttpURLConnection) url.openConnection()).getResponseCode());
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Basic authentication as admin with the saved password gets 200.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:s3cret".getBytes()));
			assertEquals(200, c.getResponseCode());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running on
			// 18107.
			Defaults.getServer().stop();
		}

		// Saving an empty password removes the stored one.
		html = save("18107", "");
		assertTrue(html.contains("Password removed, it will take effect after restart!"), html);
		assertEquals("", stored(AppProperties.CONFIG_PASSWORD_KEY));
	}
}
