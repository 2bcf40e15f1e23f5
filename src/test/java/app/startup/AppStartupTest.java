/*
 * Starts the whole application through AppStartup.main in a temp app folder with fixed ports. It
 * then checks the debug log for both loaders and the ready line, and requests the web root
 * expecting 200. After all tests the web server is stopped and the main window is disposed.
 */
package app.startup;

import app.AppController;
import app.config.Defaults;
import app.simulated.SimulatedSocketProvider;
import config.AppPaths;
import config.AppProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class AppStartupTest {

	@AfterAll
	static void stop() {
		Defaults.getServer().stop();
		AppController.getInstance().getMainFrame().dispose();
	}

	@Test
	void mainReachesReadyWithBothLoadersAndTheWebServer() throws Exception {
		System.setProperty("app.dir", Files.createTempDirectory("app-A").toString());
		// The ports are saved before main runs: 18110 for the web server and 19110 for the
		// simulated socket provider.
		AppProperties.getInstance().setString(AppProperties.PORT_PROPERTY, "18110");
		AppProperties.getInstance().setString(SimulatedSocketProvider.PORT_PROPERTY, "19110");
		AppProperties.getInstance().save();

		AppStartup.main(new String[0]);

		// The log is read as soon as main returns, so these lines must already be written by then.
		String log = new String(Files.readAllBytes(AppPaths.getAppDebugFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("ParallelLoader2 Complete!"), log);
		assertTrue(log.contains("ParallelLoader3 Complete!"), log);
		assertTrue(log.contains(AppInfo.appName + " ready."), log);
		// Uses the port saved above.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18110/").openConnection();
		assertEquals(200, c.getResponseCode());
	}
}
