/*
 * Checks that a ScheduledTask reading the tps channel of the active device writes a CSV file into
 * the project's log folder, and that the data logging page lists that file. The controller
 * interface is switched to EcuFileInterface, and projectCfg/ecu.properties sets tps to 42, so each
 * logged row should carry 42.
 */
package app.netconfig;

import app.core.ConfigManager;
import app.datalog.ScheduledTask;
import app.datalog.TaskScheduler;
import app.project.Project;

import comm.EcuFileInterface;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static app.netconfig.TestProjects.params;
import static app.netconfig.TestProjects.waitFor;
import static org.junit.jupiter.api.Assertions.*;

class DataLoggingPageTest {
	static final DataLoggingPage page = new DataLoggingPage();
	static Project project;

	@BeforeAll
	static void openProject() throws Exception {
		project = TestProjects.open("logProject");
	}

	@Test
	void aScheduledTaskWritesECUValuesIntoTheProjectsLogFolderWhichThePageLists() throws Exception {
		// Logging has to be running for the opened project before the task is scheduled.
		waitFor("logging runs", TaskScheduler::isLogging);
		CommunicationsPage comms = new CommunicationsPage();
		// Selects the file interface and then applies its settings, in that order, before the
		// value file is written.
		comms.render("", params("action", "updateControllerInterface", "ci", EcuFileInterface.ID), true);
		comms.render("", params("action", "updateCISettings"), true);
		Files.writeString(new File(project.getProjectPath(), "projectCfg/ecu.properties").toPath(), "tps=42\n");
		ScheduledTask task = new ScheduledTask();
		task.setName("Input:logTest");
		task.setRate(20);
		task.setValueProvider(() -> ConfigManager.getInstance().getActiveDevice().getChannelValue("tps"));
		TaskScheduler.schedule(task);

		File dir = project.getLogDir();
		waitFor("log written", () -> {
			// The expected file name is the task name with its colon replaced by an underscore. At
			// least three lines means a header plus two rows.
			File[] f = dir.listFiles((d, n) -> n.startsWith("Input_logTest_") && n.endsWith(".csv"));
			try {
				// Any read error counts as not ready, and the wait goes on.
				return f != null && f.length == 1 && Files.readAllLines(f[0].toPath()).size() >= 3;
			} catch (Exception e) {
				return false;
			}
		});
		File log = dir.listFiles((d, n) -> n.startsWith("Input_logTest_"))[0];
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals("Time,Input:logTest", lines.get(0));
		// Each row is the time with three decimals, a comma and then the value, for example
		// 12.345,42.
		assertTrue(lines.get(1).matches("\\d+\\.\\d{3},42"), lines.get(1));
		assertTrue(page.render(DataLoggingPage.pageId, params("action", "listLogs"), true).contains(">" + log.getName() + "</a>"));
	}
}
