/*
 * Drives the Communications and GPS pages through render with action parameters, as form posts
 * would, and checks both the HTML returned and the state left in the project, the active device's
 * comm driver and its interface. restart stops the active driver, nulls the static instance of
 * five registries and stores so they are built again, and reopens the project; this lets tests
 * check what comes back after a restart. setUp gives each test a fresh temporary app folder and a
 * project folder named car, with an empty project.properties and a channels file naming rpm.
 */
package comm;

import app.config.Defaults;
import app.core.ConfigManager;
import app.core.Device;
import app.core.ExpressionParser;
import app.netconfig.CommunicationsPage;
import app.netconfig.GpsSettingsPage;
import app.netconfig.Page;
import app.project.Project;
import app.startup.ConnectionManager;

import config.AppPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static app.netconfig.TestProjects.params;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Communications and GPS pages as the web server calls them, with a project open; a restart
 * is the stores read anew and the project opened again.
 */
class CommsPagesTest {

	@TempDir
	File temp;
	/**
	 * The project folder that every restart opens again.
	 */
	File projectDir;

	@BeforeEach
	void setUp() throws IOException {
		System.setProperty("app.dir", new File(temp, "app").getPath());
		Defaults.init(18105, AppPaths.getWebDir(), "Test");
		projectDir = new File(temp, "projects/car");
		new File(projectDir, "projectCfg").mkdirs();
		Files.writeString(new File(projectDir, "projectCfg/project.properties").toPath(), "");
		// Declares rpm as the one channel, which the expression test reads later.
		Files.writeString(new File(projectDir, "projectCfg/channels.txt").toPath(), "rpm\n");
		restart();
	}

	void restart() throws IOException {
		Device old = ConfigManager.getInstance().getActiveDevice();
		// No device is active when no project has been opened yet in this JVM.
		if (old != null) {
			old.getCommDriver().stop();
		}
		// Nulling these static instances makes their next use build them anew, so what a test sees
		// afterwards has passed through the saved state.
		CommDriverRegistry.instance = null;
		InterfaceRegistry.instance = null;
		ControllerConfigStore.instance = null;
		ControllerInterfaces.instance = null;
		GpsSettingsStore.instance = null;
		Project.open(projectDir);
	}

	/**
	 * pairs alternate name and value, as in "action", "updateCommDriver". With browser false, the
	 * Communications page points the user to a PC's browser instead of showing the form.
	 */
	static String render(Page page, boolean browser, String... pairs) throws IOException {
		return page.render(page.getId(), params(pairs), browser);
	}

	@Test
	void communicationsSettingsAreKeptAcrossRestart() throws IOException {
		CommunicationsPage page = new CommunicationsPage();
		assertTrue(render(page, false).contains("from your PC's browser"));
		String html = render(page, true);
		assertTrue(html.contains("Controller Driver - <a"), html);
		assertTrue(html.contains("Serial - <a") && html.contains("name=\"ciVal_Baud Rate\""), html);

		// The driver is switched to XCP first, then the interface to the file type to show its
		// single field, then back to Serial before the serial settings are saved.
		html = render(page, true, "action", "updateCommDriver", "commDriver", "XCP");
		assertTrue(html.contains("Updated Comms Driver to XCP Driver"), html);
		html = render(page, true, "action", "updateControllerInterface", "ci", EcuFileInterface.ID);
		assertTrue(html.contains("name=\"ciVal_Settings File\""), html);
		render(page, true, "action", "updateControllerInterface", "ci", SerialInterface.ID);
		String port = new File(temp, "ttyTest").getPath();
		// Form fields are named ciVal_ followed by the setting's display name.
		html = render(page, true, "action", "updateCISettings", "ciVal_Com Port", port, "ciVal_Baud Rate", "38400");
		assertTrue(html.contains("Updated Comms Connection settings"), html);
		// The saved port and baud rate are also kept in the project, keyed by "car".
		assertEquals("38400", Project.getCurrent().getBaudRate("car"));
		assertEquals(port, Project.getCurrent().getComPort("car"));
		assertTrue(ConnectionManager.getInstance().isHubConnected(), "the XCP driver went online");

		restart();
		html = render(page, true);
		assertTrue(html.contains("XCP Driver - <a") && html.contains("Serial - <a"), html);
		// After the restart, the driver, the interface type, the selected baud rate and the port
		// are all read back into the form.
		assertTrue(html.contains("<option value=\"38400\" selected>") && html.contains("value=\"" + port + "\""), html);
	}

	@Test
	void projectPortAndBaudRateGoOverStoredSettings() throws IOException {
		// Values set on the project before a restart win over the interface's stored settings when
		// the device is built again.
		Project.getCurrent().setComPort("car", "/dev/ttyProject");
		Project.getCurrent().setBaudRate("car", "9600");
		restart();
		ConnectionInterface ci = ((ControllerDriver) ConfigManager.getInstance().getActiveDevice().getCommDriver()).getInterface();
		assertEquals("/dev/ttyProject", ci.getSettingValue(SerialInterface.COM_PORT));
		assertEquals("9600", ci.getSettingValue(SerialInterface.BAUD_RATE));
	}

	@Test
	void unknownTypeAndMissingPortLeaveTheDriverOffline() throws IOException {
		CommunicationsPage page = new CommunicationsPage();
		// An unknown type id shows no update message and leaves the Serial interface in place.
		String html = render(page, true, "action", "updateControllerInterface", "ci", "NoSuchType");
		assertFalse(html.contains("Updated Comms Connection type"), html);
		assertTrue(html.contains("Serial - <a"), html);
		String missing = new File(temp, "no/such/tty").getPath();
		// A port path that does not exist is still kept and shown in the form, but the driver
		// stays offline.
		html = render(page, true, "action", "updateCISettings", "ciVal_Com Port", missing);
		assertTrue(html.contains("value=\"" + missing + "\""), html);
		assertFalse(((ControllerDriver) ConfigManager.getInstance().getActiveDevice().getCommDriver()).isConnected());
	}

	@Test
	void gpsSettingsAreKeptAcrossRestartApartFromTheEcus() throws IOException {
		GpsSettingsPage page = new GpsSettingsPage();
		// With nothing saved yet, GPS starts disabled and no box is checked.
		assertFalse(render(page, true).contains("checked"));
		String html = render(page, true, "action", "updateGpsEnable", "gpsEnabled", "gpsEnabled");
		assertTrue(html.contains(" checked>") && html.contains("Serial - <a"), html);
		// gpsEnabled is sent again with the settings, because a GPS action without it disables
		// GPS, as the last step of this test shows.
		render(page, true, "action", "updateCISettings", "ciVal_Com Port", "/dev/ttyGPS0", "ciVal_Baud Rate", "9600", "gpsEnabled", "gpsEnabled");
		// The ECU port is set on the other page so that the test can check that the GPS and ECU
		// settings stay apart after the restart.
		render(new CommunicationsPage(), true, "action", "updateCISettings", "ciVal_Com Port", "/dev/ttyECU0", "ciVal_Baud Rate", "38400");
		html = render(page, true);
		assertTrue(html.contains("value=\"/dev/ttyGPS0\""), html);

		restart();
		html = render(page, true);
		assertTrue(html.contains(" checked>") && html.contains("Serial - <a"), html);
		assertTrue(html.contains("value=\"/dev/ttyGPS0\"") && html.contains("<option value=\"9600\" selected>"), html);
		html = render(new CommunicationsPage(), true);
		assertTrue(html.contains("value=\"/dev/ttyECU0\"") && html.contains("<option value=\"38400\" selected>"), html);

		// An enable action without the gpsEnabled value turns GPS off, and the later restart keeps
		// it off.
		render(page, true, "action", "updateGpsEnable");
		restart();
		assertFalse(render(page, true).contains("checked"));
	}

	@Test
	void communicationsSettingValueIsShownEscaped() throws IOException {
		String html = render(new CommunicationsPage(), true, "action", "updateCISettings", "ciVal_Com Port", "/dev/serial/\"R&D\"");
		// The quotes and the ampersand must come out as &quot; and &amp; inside the value
		// attribute.
		assertTrue(html.contains("value=\"/dev/serial/&quot;R&amp;D&quot;\""), html);
	}

	@Test
	void gpsSettingValueIsShownEscaped() throws IOException {
		GpsSettingsPage page = new GpsSettingsPage();
		render(page, true, "action", "updateGpsEnable", "gpsEnabled", "gpsEnabled");
		String html = render(page, true, "action", "updateCISettings", "ciVal_Com Port", "/dev/serial/\"R&D\"", "gpsEnabled", "gpsEnabled");
		assertTrue(html.contains("value=\"/dev/serial/&quot;R&amp;D&quot;\""), html);
	}

	@Test
	void channelValueOfTheStandInFileReachesExpressions() throws Exception {
		CommunicationsPage page = new CommunicationsPage();
		render(page, true, "action", "updateCommDriver", "commDriver", XcpDriver.NAME);
		render(page, true, "action", "updateControllerInterface", "ci", EcuFileInterface.ID);
		// Saving with no values leaves Settings File blank, so the interface falls back to
		// projectCfg/ecu.properties of the open project.
		render(page, true, "action", "updateCISettings");
		File values = new File(projectDir, "projectCfg/ecu.properties");
		assertEquals(values.getAbsolutePath(), Project.getCurrent().getInterfaceSettingsFile().getAbsolutePath());

		// The interface reloads the file when its time or length changes. "rpm=3000\n" is 9 bytes
		// and "rpm=800\n" is 8, so the second write is seen even if both writes fall in the same
		// timestamp tick.
		Files.writeString(values.toPath(), "rpm=3000\n");
		Device device = ConfigManager.getInstance().getActiveDevice();
		assertTrue(ExpressionParser.isTrue("rpm > 2500", device));
		Files.writeString(values.toPath(), "rpm=800\n");
		assertFalse(ExpressionParser.isTrue("rpm > 2500", device));

		restart();
		// After the restart, the interface built anew has read nothing yet, so it loads 4000 on
		// first use.
		Files.writeString(values.toPath(), "rpm=4000\n");
		assertEquals(4000, ExpressionParser.evaluate("rpm", ConfigManager.getInstance().getActiveDevice()));
	}
}
