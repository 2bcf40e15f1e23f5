package app.netconfig;

import app.datalog.ScheduledTask;
import app.datalog.TaskScheduler;
import app.project.Project;

import config.FeatureFlags;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import static app.netconfig.TestProjects.params;
import static app.netconfig.TestProjects.waitFor;
import static org.junit.jupiter.api.Assertions.*;

class DataLoggingPageTest {
	static final DataLoggingPage page = new DataLoggingPage();
	static Project project;

	@BeforeAll
	static void openProject() throws Exception {
		project = TestProjects.open("logProject");
		// the configuration form is behind this flag, which the program leaves off
		FeatureFlags.getInstance().enable("FDSDSA-0;L;l0");
	}

	static String save(String... keyValues) throws Exception {
		Properties p = params("action", "save", "loggingEnabled", "true");
		p.putAll(params(keyValues));
		page.render(DataLoggingPage.pageId, p, true);
		return page.render(DataLoggingPage.pageId, params(), true);
	}

	@Test
	void eachModeIsSavedAndShownBack() throws Exception {
		String html = save("startMode", "Simple", "selStartSingleChannel", "tps", "startCondition", ">", "startSimpleValue", "80",
				"stopMode", "LogFor", "stopLogFor", "30");
		assertTrue(html.contains("name=\"loggingEnabled\" value=\"true\" checked"));
		assertTrue(html.contains("name=\"startMode\" value=\"Simple\" checked"));
		assertTrue(html.contains("<option value=\"tps\" selected>"));
		assertTrue(html.contains("name=\"startSimpleValue\" value=\"80.0\""));
		assertTrue(html.contains("name=\"stopMode\" value=\"LogFor\" checked"));
		assertTrue(html.contains("name=\"stopLogFor\" value=\"30\""));
		assertFalse(html.contains("$"), "placeholders left in the form");

		html = save("startMode", "Expression", "startExpression", "rpm > 100 && tps > 5",
				"stopMode", "Simple", "selStopSingleChannel", "rpm", "stopCondition", "<", "stopSimpleValue", "500");
		assertTrue(html.contains("name=\"startMode\" value=\"Expression\" checked"));
		assertTrue(html.contains("name=\"startExpression\" size=\"40\" value=\"rpm > 100 && tps > 5\""));
		assertTrue(html.contains("name=\"stopMode\" value=\"Simple\" checked"));
		assertTrue(html.contains("<option value=\"rpm\" selected>"));
		assertTrue(html.contains("name=\"stopSimpleValue\" value=\"500.0\""));

		html = save("startMode", "Manual", "stopMode", "Expression", "stopExpression", "rpm < 300 || tps < 1");
		assertTrue(html.contains("name=\"startMode\" value=\"Manual\" checked"));
		assertTrue(html.contains("name=\"stopMode\" value=\"Expression\" checked"));
		assertTrue(html.contains("value=\"rpm < 300 || tps < 1\""));

		html = save("startMode", "Manual", "stopMode", "Manual");
		assertTrue(html.contains("name=\"stopMode\" value=\"Manual\" checked"));

		html = save("loggingEnabled", "");
		assertTrue(html.contains("name=\"loggingEnabled\" value=\"true\" >"), "turning logging off is kept");
	}

	@Test
	void aBadExpressionGivesItsMessageAndIsNotSaved() throws Exception {
		save("startMode", "Expression", "startExpression", "tps > 1", "stopMode", "Manual");
		Properties p = params("action", "save", "loggingEnabled", "true", "startMode", "Expression", "startExpression", "rpm >",
				"stopMode", "Expression", "stopExpression", "noSuchChannel > 1");
		String html = page.render(DataLoggingPage.pageId, p, true);
		assertTrue(html.contains("Invalid Start Logging expression: rpm ><br>"));
		assertTrue(html.contains("Invalid Stop Logging expression: noSuchChannel > 1<br>"));
		assertTrue(page.render(DataLoggingPage.pageId, params(), true).contains("value=\"tps > 1\""));
	}

	@Test
	void aScheduledTaskWritesIntoTheProjectsLogFolderWhichThePageLists() throws Exception {
		save("loggingEnabled", "");
		waitFor("logging runs", TaskScheduler::isLogging);
		ScheduledTask task = new ScheduledTask();
		task.setName("Input:logTest");
		task.setRate(20);
		task.setValueProvider(() -> 1);
		TaskScheduler.schedule(task);

		File dir = project.getLogDir();
		waitFor("log written", () -> {
			File[] f = dir.listFiles((d, n) -> n.startsWith("Input_logTest_") && n.endsWith(".csv"));
			try {
				return f != null && f.length == 1 && Files.readAllLines(f[0].toPath()).size() >= 3;
			} catch (Exception e) {
				return false;
			}
		});
		File log = dir.listFiles((d, n) -> n.startsWith("Input_logTest_"))[0];
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals("Time,Input:logTest", lines.get(0));
		assertTrue(lines.get(1).matches("\\d+\\.\\d{3},1"), lines.get(1));
		assertTrue(page.render(DataLoggingPage.pageId, params("action", "listLogs"), true).contains(">" + log.getName() + "</a>"));
	}
}
