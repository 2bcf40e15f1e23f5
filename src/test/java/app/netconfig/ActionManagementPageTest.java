/*
 * Renders the action management page with request parameters. It then checks both the UserAction
 * stored in ActionRegistry and the form shown back when that action is edited. All tests share one
 * page and the project opened once by openProject, so actions saved in one test stay in the
 * registry for the others. The last test ties saved actions to data logging through a system
 * channel and watches TaskScheduler.isLogging.
 */
package app.netconfig;

import app.core.ConfigManager;
import app.core.SystemVariables;
import app.datalog.LoggingConstants;
import app.datalog.TaskScheduler;
import app.monitor.LogConfig;
import app.monitor.LogConfigStore;

import registry.ActionRegistry;

import useraction.UserAction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static app.netconfig.TestProjects.params;
import static app.netconfig.TestProjects.waitFor;
import static org.junit.jupiter.api.Assertions.*;

class ActionManagementPageTest {
	/**
	 * One page is shared by every test, and each request goes through its render method.
	 */
	static final ActionManagementPage page = new ActionManagementPage();

	@BeforeAll
	static void openProject() throws Exception {
		TestProjects.open("actionProject");
	}

	/**
	 * Builds a full save request for a Simple trigger rpm > 6000 aimed at moveLeft. more is a flat
	 * key, value list applied after these defaults, so it overrides them; for example,
	 * triggerSimpleValue 5000 replaces 6000.
	 */
	static String save(String name, String... more) {
		String[] kv = {"action", "save", "actionName", name, "actionEnabled", "true", "targetAction", "moveLeft",
				"triggerMode", "Simple", "triggerChannelSelector", "rpm", "triggerCondition", ">", "triggerSimpleValue", "6000"};
		java.util.Properties p = params(kv);
		p.putAll(params(more));
		return page.render("actionManagement", p, true);
	}

	/**
	 * Renders the edit form for a stored action. The tests read its checked radio buttons and
	 * selected options.
	 */
	static String edit(String name) {
		return page.render("actionManagement", params("action", "editAction", "actionName", name), true);
	}

	@Test
	void savesEachResetModeAndShowsItBack() {
		save("basic", "resetMode", "Basic");
		UserAction a = ActionRegistry.getInstance().get("basic");
		assertEquals("rpm > 6000", a.getTriggerExpression());
		// With Basic reset the reset expression is the trigger negated: rpm > 6000 becomes !(rpm >
		// 6000).
		assertEquals("!(rpm > 6000)", a.getResetExpression());
		String html = edit("basic");
		assertTrue(html.contains("name=\"triggerMode\" value=\"Simple\" checked"));
		assertTrue(html.contains("<option value=\"rpm\" selected>"));
		assertTrue(html.contains("name=\"triggerSimpleValue\" value=\"6000\""));
		assertTrue(html.contains("name=\"resetMode\" value=\"Basic\" checked"));
		assertTrue(html.contains("<option value=\"moveLeft\" selected>"));
		// A $ left in the page means a template placeholder in the form was not filled.
		assertFalse(html.contains("$"), "placeholders left in the form");

		save("simple", "resetMode", "Simple", "resetChannelSelector", "tps", "resetCondition", "<", "resetSimpleValue", "10");
		assertEquals("tps < 10", ActionRegistry.getInstance().get("simple").getResetExpression());
		html = edit("simple");
		assertTrue(html.contains("name=\"resetMode\" value=\"Simple\" checked"));
		assertTrue(html.contains("<option value=\"tps\" selected>"));

		save("expr", "triggerMode", "Expression", "triggerExpression", "rpm > 100 && tps > 5", "resetMode", "Expression", "resetExpression", "tps < 1 || rpm < 500");
		html = edit("expr");
		assertTrue(html.contains("name=\"triggerMode\" value=\"Expression\" checked"));
		// Expressions written back into attributes are HTML-escaped: > becomes &gt; and & becomes
		// &amp;.
		assertTrue(html.contains("value=\"rpm &gt; 100 &amp;&amp; tps &gt; 5\""));
		assertTrue(html.contains("name=\"resetMode\" value=\"Expression\" checked"));

		save("timed", "resetMode", "Timed", "resetTime", "250");
		assertEquals(250, ActionRegistry.getInstance().get("timed").getResetTime());
		html = edit("timed");
		assertTrue(html.contains("name=\"resetMode\" value=\"Timed\" checked"));
		assertTrue(html.contains("name=\"resetTime\" value=\"250\""));

		String list = page.render("actionManagement", params(), true);
		// The list shows names and reset expressions with the same escaping, so tps < 10 appears
		// as tps &lt; 10.
		assertTrue(list.contains(">basic<") && list.contains(">timed<") && list.contains(">tps &lt; 10<"));
		// Deleting returns the refreshed list, which no longer holds basic, and the registry entry
		// is gone as well.
		list = page.render("actionManagement", params("action", "deleteAction", "actionName", "basic"), true);
		assertFalse(list.contains(">basic<"));
		assertNull(ActionRegistry.getInstance().get("basic"));
	}

	@Test
	void refusesBadNamesAndExpressions() {
		// A name with a space is refused and nothing is stored. The form keeps the entered values,
		// including the overriding 5000.
		String html = save("my action", "resetMode", "Basic", "triggerSimpleValue", "5000");
		assertTrue(html.contains("Name cannot contain special characters!"));
		assertTrue(html.contains("value=\"my action\"") && html.contains("name=\"triggerSimpleValue\" value=\"5000\""), "the entered action is shown back");
		assertNull(ActionRegistry.getInstance().get("my action"));
		html = save("bad$name", "resetMode", "Basic");
		assertTrue(html.contains("Trigger Name cannot contain spaces."));
		assertNull(ActionRegistry.getInstance().get("bad$name"));

		// A broken trigger also breaks the Basic reset expression derived from it, so both errors
		// are reported, along with an Err: detail.
		html = save("badTrigger", "triggerMode", "Expression", "triggerExpression", "rpm >", "resetMode", "Basic");
		assertTrue(html.contains("Invalid Trigger Expression:rpm &gt;<br>"));
		assertTrue(html.contains("Invalid Reset Expression:!(rpm &gt;)<br>"));
		assertTrue(html.contains("Err: "));
		// The test project's channels.txt lists only rpm and tps, so a reset expression naming any
		// other channel is refused.
		html = save("badReset", "resetMode", "Expression", "resetExpression", "noSuchChannel < 1");
		assertTrue(html.contains("Unknown channel: noSuchChannel"));
		assertNull(ActionRegistry.getInstance().get("badTrigger"));
		assertNull(ActionRegistry.getInstance().get("badReset"));
	}

	@Test
	void savedActionsFireTheirTargetWhenTheTriggerTurnsTrue() throws Exception {
		String device = ConfigManager.getInstance().getActiveDevice().getName();
		// data logging that waits for a manual start
		LogConfig start = LogConfigStore.getInstance().getConfig(device, LoggingConstants.startConfigName);
		start.setEnabled(true);
		start.setCondition("0" + LoggingConstants.startSuffix);
		start.setStatus(LoggingConstants.startStatus);
		LogConfigStore.getInstance().saveConfig(device, start);
		// Waiting here makes sure logging is idle before any action can start it.
		waitFor("logging waits for its start", () -> !TaskScheduler.isLogging());

		// Adds the actionTest channel, which the edit form then offers as AppEvent.actionTest.
		SystemVariables.getInstance().addChannel("actionTest");
		// startLog keeps the default > condition with value 0, so it fires when actionTest rises
		// above 0. stopLog fires when it drops below 0.
		save("startLog", "triggerChannelSelector", "AppEvent.actionTest", "triggerSimpleValue", "0", "targetAction", "startDataLog", "resetMode", "Basic");
		save("stopLog", "triggerMode", "Expression", "triggerExpression", "AppEvent.actionTest < 0", "targetAction", "stopDataLog", "resetMode", "Basic");
		// This action would stop logging at 2, but with actionEnabled false it must not fire.
		save("disabled", "actionEnabled", "false", "triggerMode", "Expression", "triggerExpression", "AppEvent.actionTest = 2", "targetAction", "stopDataLog", "resetMode", "Basic");
		assertTrue(edit("startLog").contains("<option value=\"AppEvent.actionTest\" selected>"));

		SystemVariables.getInstance().setValue("actionTest", 1);
		waitFor("startLog fired", TaskScheduler::isLogging);
		SystemVariables.getInstance().setValue("actionTest", 2);
		// A fixed pause rather than waitFor, because this step checks that nothing changes.
		Thread.sleep(300);
		assertTrue(TaskScheduler.isLogging(), "a disabled action fired");
		SystemVariables.getInstance().setValue("actionTest", -1);
		waitFor("stopLog fired", () -> !TaskScheduler.isLogging());
		// startLog was reset while its trigger was false, so it fires again
		SystemVariables.getInstance().setValue("actionTest", 1);
		waitFor("startLog fired again", TaskScheduler::isLogging);

		// Removes the start configuration that was saved for the device at the start of the test.
		LogConfigStore.getInstance().removeConfig(device, LoggingConstants.startConfigName);
	}
}
