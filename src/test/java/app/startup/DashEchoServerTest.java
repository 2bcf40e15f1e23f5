/*
 * Opens a project in a temporary app folder and stores the settings that choose the echo
 * connection, auto-connect and a key. It then revalidates the licence, resets the manager and
 * calls initState. A client that connects to the port reads one refusal line and then end of
 * stream.
 */
package app.startup;

import app.core.ConfigManager;
import app.core.Device;
import app.project.Project;
import config.AppProperties;
import slaves.SlaveRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * With a Dash Echo connection name, the start's initState runs a slave server for the open
 * project's device on 21848, which admits no connection while the stored key is not valid.
 */
class DashEchoServerTest {
	@TempDir
	File appDir;

	@Test
	void slaveServerStartsOn21848AndAdmitsNoConnectionWhileUnlicensed() throws Exception {
		// Set before any project or settings call, so that what they write goes under the
		// temporary folder.
		System.setProperty("app.dir", appDir.getPath());
		File project = new File(appDir, "projects/car");
		new File(project, Project.CONFIG_DIR_NAME).mkdirs();
		// Project.open is given a folder that holds an empty properties file in its config folder.
		Files.write(new File(project, Project.CONFIG_DIR_NAME + "/" + Project.PROPERTIES_FILE).toPath(), new byte[0]);
		Project.open(project);
		AppProperties.getInstance().setString(AppProperties.CONNECTION_KEY, "echo");
		AppProperties.getInstance().setString(AppProperties.AUTO_CONNECT_KEY, "true");
		AppProperties.getInstance().setString("dashEchoKeys", "AAAA-1111");
		LicenseManager.getInstance().revalidate();

		ConnectionManager manager = ConnectionManager.getInstance();
		manager.reset();
		manager.initState();
		Device device = ConfigManager.getInstance().getActiveDevice();
		// Waits at most 100 × 50 ms = 5 s for the device's slave server to report running, because
		// it is not necessarily running when initState returns.
		for (int i = 0; i < 100 && !SlaveRegistry.forDevice(device).isRunning(); i++) {
			Thread.sleep(50);
		}
		assertEquals(ConnectionManager.STATE_RUNNING, manager.getState());
		assertEquals(1, SlaveRegistry.forDevice(device).getServerCount());

		try (Socket s = new Socket("localhost", 21848);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
			assertEquals("Dash Echo connection limit reached", in.readLine());
			// Null shows that the server closed the socket after its single refusal line.
			assertNull(in.readLine());
		}
		// The refused socket is not counted as a connection.
		assertEquals(0, manager.getConnectionCount());
	}
}
