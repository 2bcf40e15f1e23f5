/*
 * Calls the system action handler, the index page handler and the system, preferences and project
 * pages directly, with property sets instead of real requests. Host commands are observed through
 * a log file that the commands found on PATH append to. Each test records the log's length first
 * and then inspects only the text added after it. AppController.exit is replaced by a latch
 * countdown, so exit actions can be awaited without ending the JVM, and it is put back to
 * System::exit after all tests. Temporary directories and app settings are shared across tests, so
 * later renders see earlier saves.
 */
package app;

import R.IndexPageHandler;
import R.SystemActionHandler;

import app.netconfig.PreferencesPage;
import app.netconfig.ProjectPage;
import app.netconfig.SystemPage;
import app.project.Project;

import config.AppPaths;
import config.AppProperties;

import http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.WebServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static app.netconfig.TestProjects.params;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The system actions, the update check and the system, preferences and project pages. Host
 * commands must resolve to the stand-ins of stubs/bin (the test is skipped otherwise).
 */
class SystemJobsTest {
	/**
	 * This is the temporary app directory. It also holds the update files and the project folders
	 * the tests create.
	 */
	static File tmp;
	/**
	 * This is the file the host commands append to. setUp resolves it once from HOST_COMMAND_LOG,
	 * or else from TMPDIR or /tmp.
	 */
	static File hostLog;
	/**
	 * A CountDownLatch cannot be reset, so runAndWaitForExit creates a fresh one before each
	 * awaited exit. The field is null until that first happens.
	 */
	static CountDownLatch exited;

	@BeforeAll
	static void setUp() throws IOException {
		String path = System.getenv("PATH");
		// The path separator is part of the required prefix, so a PATH whose first entry merely
		// begins with the same directory name does not pass.
		assumeTrue(path.startsWith(new File("stubs/bin").getAbsolutePath() + File.pathSeparator), "stubs/bin must come first on PATH");
		String tmpDir = System.getenv("TMPDIR") != null ? System.getenv("TMPDIR") : "/tmp";
		hostLog = new File(System.getenv("HOST_COMMAND_LOG") != null ? System.getenv("HOST_COMMAND_LOG") : tmpDir + "/host-commands.log");
		tmp = Files.createTempDirectory("app-C-sys").toFile();
		System.setProperty("app.dir", tmp.getPath());
		WebServer.init(AppPaths.getWebDir(), "");
		// Each call to exit counts down whichever latch is current. An exit action therefore
		// releases the waiting test instead of stopping the JVM.
		AppController.exit = code -> exited.countDown();
	}

	@AfterAll
	static void restoreExit() {
		AppController.exit = System::exit;
	}

	/**
	 * Builds the request parameters from alternating key/value arguments and passes empty header
	 * and cookie sets, then calls the handler directly. No server round trip is involved.
	 */
	static HttpResponse system(String... kv) {
		return new SystemActionHandler().handle("/system", "GET", new Properties(), params(kv), new Properties());
	}

	/**
	 * Returns an empty string before any command has run, so a length taken then is 0 and
	 * substring(0) later covers the whole log.
	 */
	static String hostCommands() throws IOException {
		return hostLog.exists() ? Files.readString(hostLog.toPath()) : "";
	}

	/**
	 * The latch is created before the request is sent so that an exit triggered while the handler
	 * runs cannot be missed. A 302 status means the action redirected, and the exit itself is then
	 * awaited for up to 10 seconds.
	 */
	static void runAndWaitForExit(String action) throws InterruptedException {
		exited = new CountDownLatch(1);
		assertEquals("302 Found", system("action", action).status);
		assertTrue(exited.await(10, TimeUnit.SECONDS), "the app exits");
	}

	@Test
	void checkForUpdatesAndUpdateNow() throws Exception {
		File pkg = new File(tmp, "dash-9.9.zip");
		Files.writeString(pkg.toPath(), "package");
		File latest = new File(tmp, "latest.txt");
		// The check file gives the version on its first line and the package location on its
		// second. Both are file URIs, so the update check and the download never touch the
		// network.
		Files.writeString(latest.toPath(), "9.9\n" + pkg.toURI() + "\n");
		AppProperties.getInstance().setString(UpdateManager.UPDATE_URL_KEY, latest.toURI().toString());

		// When an update is found, the successRedirect value comes back unchanged as the Location
		// header.
		HttpResponse r = system("action", "checkForUpdates", "successRedirect", "/index.html?pageId=system&1");
		assertEquals("/index.html?pageId=system&1", r.header.getProperty("Location"));
		String index = new String(new IndexPageHandler().handle("/", "GET", new Properties(), new Properties(), null).data.readAllBytes());
		assertTrue(index.contains("Update Available!"));
		assertTrue(new SystemPage().render("system", new Properties(), true).contains("Update Available, click below to update."));

		system("action", "updateNow");
		File downloaded = new File(tmp, "update/dash-9.9.zip");
		// Polls at most 50 times at 100 ms each, about 5 seconds in all. It stops once the package
		// has been downloaded into tmp/update and the update manager reports that no check is
		// running.
		for (int i = 0; i < 50 && (!downloaded.exists() || AppController.getInstance().getUpdateManager().isCheckRunning()); i++) {
			Thread.sleep(100);
		}
		assertTrue(downloaded.exists());

		// Writing the running version into the check file makes the next check find nothing newer.
		// The redirect then carries a URL-encoded message, with + for each space, and the index
		// page drops its banner.
		Files.writeString(latest.toPath(), AppProperties.version + "\n");
		r = system("action", "checkForUpdates", "successRedirect", "/index.html?pageId=system&1");
		assertTrue(r.header.getProperty("Location").endsWith("&userMessage=No+updates+available."));
		assertFalse(new String(new IndexPageHandler().handle("/", "GET", new Properties(), new Properties(), null).data.readAllBytes()).contains("Update Available!"));
	}

	@Test
	void shutdownRunsTheScriptThenTheOsCommand() throws Exception {
		File marker = new File(tmp, "script-ran");
		// The script holds a quote and an "&" so that the edit view below can be checked for
		// escaping. The quote should show as &#39; and the "&" as &amp;.
		Properties p = params("action", "saveScript", "scriptType", SystemPage.beforeShutdownType, "scriptContent", "touch '" + marker + "' # a&region=b\n");
		assertTrue(new SystemPage().render("system", p, true).contains("Before shutdown script saved."));
		assertTrue(new SystemPage().render("system", params("action", SystemPage.editBeforeShutdownAction), true).contains("touch &#39;" + marker + "&#39; # a&amp;region=b"));
		// Only commands logged after this point count, so output from earlier tests cannot satisfy
		// the assertion.
		int before = hostCommands().length();
		runAndWaitForExit("shutdown");
		assertTrue(marker.exists());
		assertTrue(hostCommands().substring(before).contains("shutdown -h now"));
	}

	@Test
	void exitAndDesktopActions() throws Exception {
		int before = hostCommands().length();
		system("action", "startLxPanel");
		system("action", "startTerminal");
		runAndWaitForExit("exitToLxPanel");
		runAndWaitForExit("exitApp");
		String log = hostCommands().substring(before);
		// Splitting with a limit of -1 keeps trailing empty pieces, so 3 pieces means "lxpanel"
		// occurs exactly twice. One occurrence comes from startLxPanel and the other from
		// exitToLxPanel.
		assertTrue(log.contains("lxterminal") && log.split("lxpanel", -1).length == 3, log);
		// The debug download returns the app's own log, which records the two exits performed
		// above.
		String debug = new String(system("action", "downloadAppDebug").data.readAllBytes());
		assertTrue(debug.contains("Exiting application."));
	}

	@Test
	void systemPageShowsTheSystemInformation() throws Exception {
		String html = new SystemPage().render("system", params("userMessage", "<b>Update check failed:<br>x"), true);
		// The page escapes the message's <b> tag, yet its <br> is still present. The assertion
		// expects exactly that mix.
		assertTrue(html.contains("&lt;b&gt;Update check failed:<br>x"), html);
		assertTrue(html.contains("Java Version:</td><td align=\"left\">" + System.getProperty("java.version")), html);
		assertTrue(html.contains("action=startTerminal"));
	}

	@Test
	void preferencesAreKeptOverARestart() throws Exception {
		// Checkboxes are sent with their own name as the value. An unticked box, such as
		// showNavButtons here, is simply absent from the request.
		Properties p = params("action", "save", "vehicleName", "Blue Car", "useMS3RTC", "useMS3RTC", "projectCaching", "projectCaching");
		assertTrue(new PreferencesPage().render("preferences", p, true).contains("Preferences Updated"));
		// Pointing app.dir elsewhere, fetching AppProperties and then pointing it back is how this
		// test makes the settings be reread, as after a restart. The render that follows must
		// still show the saved values.
		System.setProperty("app.dir", tmp.getPath() + "-other");
		AppProperties.getInstance();
		System.setProperty("app.dir", tmp.getPath());
		String html = new PreferencesPage().render("preferences", new Properties(), true);
		assertTrue(html.contains("value=\"Blue Car\""));
		assertTrue(html.contains("value=\"useMS3RTC\" checked") && html.contains("value=\"projectCaching\" checked"));
		assertTrue(html.contains("value=\"showNavButtons\" >") && html.contains("value=\"displayOffline\" >"));
		// Saving these preferences is expected to have run the host command that turns NTP off.
		// The assertion looks for it in the whole log.
		assertTrue(hostCommands().contains("timedatectl set-ntp false"));
	}

	@Test
	void preferencesPageEscapesTheMessageAndVehicleName() throws Exception {
		String html = new PreferencesPage().render("preferences", params("action", "save", "vehicleName", "Joe's <Car>", "userMessage", "<b>"), true);
		assertTrue(html.contains("&lt;b&gt;Preferences Updated") && html.contains("value=\"Joe&#39;s &lt;Car&gt;\""), html);
	}

	@Test
	void projectPageEscapesWhatItEchoes() throws Exception {
		ProjectPage page = new ProjectPage();
		// Both the user message and the rejected path appear in the reply, each with its angle
		// brackets escaped.
		String html = page.render("project", params("action", "setProjectDir", "path", "/no<i>", "userMessage", "<b>"), true);
		assertTrue(html.contains("<strong>&lt;b&gt;/no&lt;i&gt;<br>Is not"), html);
		html = page.render("project", params("action", "openProjects", "projectName", "<i>"), true);
		assertTrue(html.contains("<strong>Project &lt;i&gt; not found"), html);
	}

	@Test
	void projectPageSetsTheFolderListsAndOpens() throws Exception {
		ProjectPage page = new ProjectPage();
		assertTrue(page.render("project", params("action", "setProjectDir", "path", tmp + "/missing"), true)
				.contains("Is not a valid directory on the dashboards file system."));
		File projects = new File(tmp, "myProjects");
		new File(projects, "car/projectCfg").mkdirs();
		// A folder counts as a project only when it contains projectCfg/project.properties.
		// "notAProject" lacks that file, so the list must leave it out.
		Files.writeString(new File(projects, "car/projectCfg/project.properties").toPath(), "");
		new File(projects, "notAProject").mkdirs();
		page.render("project", params("action", "setProjectDir", "path", projects.getPath()), true);
		// A valid directory given to setProjectDir becomes the project directory that AppPaths
		// reports.
		assertEquals(projects.getPath(), AppPaths.getProjectDir());
		String list = page.render("project.listProjects", params("action", "listProjects"), true);
		assertTrue(list.contains("projectName=car\"") && !list.contains("notAProject"));
		assertTrue(page.render("project", params("action", "openProjects", "projectName", "car"), true).contains("car opened."));
		assertEquals("car", Project.getCurrent().getName());
	}
}
