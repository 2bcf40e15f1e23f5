/*
 * Runs digital input, digital output and shutdown manager pin functions end to end, on simulated
 * pins that are reached over a loopback socket on PORT. setUp opens a project with an rpm channel
 * in a temporary app directory and starts GpioManager. The tests then share state in @Order
 * sequence: order 1 creates Door and Lamp through PinConfigPage, 2 drives them through the socket,
 * 3 checks setting rules, 4 checks provider restore, 5 deletes and restores, 6 runs the shutdown
 * countdown, 7 restarts GpioManager, and 8 checks escaping. Saved settings are read back from
 * GpioManager.FILE_NAME in the app directory.
 */
package app.digitalio;

import app.AppController;
import app.core.ConfigManager;
import app.core.ExpressionParser;
import app.core.SystemVariables;
import app.netconfig.PinConfigPage;
import app.pin.GpioManager;
import app.pin.PinFunction;
import app.pin.PinFunctionInstance;
import app.pin.PinFunctionRegistry;
import app.project.Project;
import app.settings.SettingException;
import app.simulated.SimulatedSocketProvider;
import config.AppProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import static app.netconfig.TestProjects.params;
import static app.netconfig.TestProjects.waitFor;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PinFunctionsTest {
	static final int PORT = 19106;
	static Path appDir;

	@BeforeAll
	static void setUp() throws Exception {
		appDir = Files.createTempDirectory("app-F");
		System.setProperty("app.dir", appDir.toString());
		// The simulated provider's port is stored before the project opens and GpioManager starts,
		// and send() connects to that same port.
		AppProperties.getInstance().setString(SimulatedSocketProvider.PORT_PROPERTY, Integer.toString(PORT));
		File project = appDir.resolve("projects/car").toFile();
		new File(project, "projectCfg").mkdirs();
		Files.write(new File(project, "projectCfg/project.properties").toPath(), new byte[0]);
		// The project's channel list contains rpm, so the output expression "rpm > 3000" used
		// later names a known channel.
		Files.write(new File(project, "projectCfg/channels.txt").toPath(), "rpm\n".getBytes());
		Project.open(project);
		assertNotNull(ConfigManager.getInstance().getActiveDevice());
		GpioManager.getInstance().start();
	}

	static String render(String... params) throws Exception {
		return new PinConfigPage().render("", params(params), false);
	}

	/**
	 * Opens one connection per request, writes a single line and reads a single reply line. "SIM 1
	 * HIGH" echoes back when accepted and an error line starts with ERROR. A bare pin name such as
	 * "SIM 6" reads that pin's level.
	 */
	static String send(String line) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), PORT);
			 PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			out.println(line);
			return in.readLine();
		}
	}

	static String saved() throws Exception {
		return new String(Files.readAllBytes(appDir.resolve(GpioManager.FILE_NAME)), StandardCharsets.UTF_8);
	}

	/**
	 * Asking to create a function renders its edit form, and the new instance id is cut out of the
	 * instanceId input. The cut starts just past the marker and ends at the next double quote.
	 */
	static String newInstance(String function) throws Exception {
		String form = render("action", "createFunction", "functionName", function);
		String marker = "name=\"instanceId\" value=\"";
		int at = form.indexOf(marker) + marker.length();
		return form.substring(at, form.indexOf('"', at));
	}

	@Test
	@Order(1)
	void pinManagementPageCreatesEditsDeletesAndRestoresFunctions() throws Exception {
		String list = render();
		assertTrue(list.contains("<h3>Digital_Input</h3>") && list.contains("<h3>Digital_Output</h3>") && list.contains("<h3>Shutdown Manager</h3>"), list);
		assertTrue(list.contains("Simulated"), list);

		String input = newInstance("Digital_Input");
		String form = render("action", "editFunction", "functionName", "Digital_Input", "instanceId", input);
		// The pin dropdown offers SIM 1 but not SIM 12, which the save below rejects as unable to
		// do digital input.
		assertTrue(form.contains("SETTING_PIN Name") && form.contains("<option value=\"SIM 1\"") && !form.contains("<option value=\"SIM 12\""), form);
		// Keys and values alternate in the array. Indexes 5, 13 and 15 hold the instance id, the
		// pin and the output channel, so the retry can patch just those.
		String[] in = {"action", "saveFunction", "functionName", "Digital_Input", "instanceId", input,
			"SETTING_Function Name", "Door", "SETTING_Platform ID", "Simulated", "SETTING_Connector ID", "Sockets",
			"SETTING_PIN Name", "SIM 12", "SETTING_OutputChannel Name", "door open", "SETTING_Active State", "High",
			"SETTING_PIN Pull Resistance", "PULL_DOWN", "SETTING_Datalog Pin Active", "true"};
		String page = render(in);
		// The first save fails on the channel name with a space and on SIM 12. The form still
		// comes back under the new name Door, so the retry must address the instance as Door.
		assertTrue(page.contains("Invalid OutputChannel name") && page.contains("Must support digital input"), page);
		assertTrue(page.contains("name=\"instanceId\" value=\"Door\""), "goes back to the renamed instance: " + page);
		in[5] = "Door";
		in[13] = "SIM 1";
		in[15] = "doorOpen";
		page = render(in);
		assertTrue(page.contains("Digital_Input - Door updated"), page);
		assertFalse(page.contains("Setting Error"), page);
		assertTrue(saved().contains("\"doorOpen\""));
		// Reinitializing makes Door live before the Lamp expression below refers to
		// AppEvent.doorOpen. The parser refuses AppEvent names it does not know.
		render("action", "reinitializePinFunctions");

		String output = newInstance("Digital_Output");
		String[] out = {"action", "saveFunction", "functionName", "Digital_Output", "instanceId", output,
			"SETTING_Function Name", "Lamp", "SETTING_Platform ID", "Simulated", "SETTING_Connector ID", "Sockets",
			"SETTING_PIN Name", "SIM 6", "SETTING_Pin State Expression", "AppEvent.doorOpen ==", "SETTING_Active State", "HIGH",
			"SETTING_OutputChannel Name", "lamp", "SETTING_Datalog Pin Active", "false"};
		page = render(out);
		// "AppEvent.doorOpen ==" lacks its right operand, so the save is refused as an invalid
		// expression.
		assertTrue(page.contains("Invalid expression"), page);
		out[5] = "Lamp";
		out[15] = "AppEvent.doorOpen == 1";
		page = render(out);
		assertTrue(page.contains("Digital_Output - Lamp updated"), page);
		assertTrue(saved().contains("AppEvent.doorOpen == 1"));

		page = render("action", "deleteFunction", "functionName", "Digital_Input", "instanceId", "Door");
		// Deleting removes the instance from the saved file and offers a restore link. Restoring
		// writes the instance back to the file.
		assertTrue(page.contains("Door Deleted.") && page.contains("action=restoreFunction"), page);
		assertFalse(saved().contains("\"doorOpen\""));
		page = render("action", "restoreFunction", "functionName", "Digital_Input", "instanceId", "Door");
		assertTrue(page.contains("Door Restored."), page);
		assertTrue(saved().contains("\"doorOpen\""));

		page = render("action", "editProvisioning");
		assertTrue(page.contains("Digital_Input - Door") && page.contains("Digital_Output - Lamp"), page);
		// Edits leave a restart pending. Reinitializing clears that flag and initializes both
		// instances.
		assertTrue(GpioManager.getInstance().isRestartRequired());
		render("action", "reinitializePinFunctions");
		assertFalse(GpioManager.getInstance().isRestartRequired());
		assertTrue(PinFunctionRegistry.getInstance().getFunctionInstance("Digital_Input", "Door").isInitialized());
		assertTrue(PinFunctionRegistry.getInstance().getFunctionInstance("Digital_Output", "Lamp").isInitialized());
	}

	@Test
	@Order(2)
	void inputPinDrivesItsChannelAndAnOutputFollowsOnTheSocket() throws Exception {
		assertEquals("SIM 1 HIGH", send("SIM 1 HIGH"));
		// Door's active state is High, so SIM 1 going HIGH sets doorOpen to 1.0.
		waitFor("", () -> SystemVariables.getInstance().getValue("doorOpen") == 1.0);
		ExpressionParser.parse("AppEvent.doorOpen", ConfigManager.getInstance().getActiveDevice());
		// Lamp's expression doorOpen == 1 becomes true, which drives SIM 6 HIGH and sets the lamp
		// channel to 1.0.
		waitFor("", () -> call("SIM 6").equals("SIM 6 HIGH"));
		assertEquals(1.0, SystemVariables.getInstance().getValue("lamp"));
		waitFor("", () -> logged().endsWith("1"));
		send("SIM 1 LOW");
		waitFor("", () -> SystemVariables.getInstance().getValue("doorOpen") == 0.0);
		waitFor("", () -> call("SIM 6").equals("SIM 6 LOW"));
		// While an output function owns SIM 6, setting its level from the socket is refused.
		assertTrue(send("SIM 6 HIGH").startsWith("ERROR"), "an output's level is not set from outside");
		waitFor("", () -> logged().endsWith("0"));
		render("action", "reinitializePinFunctions");
		send("SIM 1 HIGH");
		waitFor("", () -> logged().endsWith("1"));
		// Traced: the header gives "Input:Door", and the rows give 0, 1, 0, 1 after collapsing
		// runs. A single file shows that reinitializing kept appending to the same log.
		assertEquals("Input:Door0101", logged(), "one log, one header, the rows of before the re-init kept");
	}

	/** Door's data log: the header's name, then each run of equal values once. */
	static String logged() {
		// Drops each row up to its first comma, joins what remains, and collapses runs of a
		// repeated digit. For example, rows ending 0, 0, 1 give "001" and then "01". Any failure
		// is returned as text, so a polling condition simply stays false instead of throwing.
		try {
			File[] logs = Project.getCurrent().getLogDir().listFiles((d, n) -> n.startsWith("Input_Door_"));
			assertEquals(1, logs.length);
			return Files.readAllLines(logs[0].toPath()).stream().map(r -> r.substring(r.indexOf(',') + 1)).collect(Collectors.joining()).replaceAll("(\\d)\\1+", "$1");
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * Turns socket failures into text so that it can be used inside lambdas that may not throw
	 * checked exceptions.
	 */
	static String call(String line) {
		try {
			return send(line);
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	@Order(3)
	void functionSettingRules() throws Exception {
		// No page created Spare, yet the registry hands back an instance under that name. That
		// instance is deleted at the end of the input checks.
		PinFunctionInstance in = PinFunctionRegistry.getInstance().getFunctionInstance("Digital_Input", "Spare");
		// Refused here are a name already used by Door, a blank name, a 23-character name, and a
		// channel starting with a digit. For inputs the active state must be written "High" or
		// "Low", so "HIGH" and "SIDEWAYS" are refused.
		assertThrows(SettingException.class, () -> in.setSetting(DigitalInput.functionNameKey, "Door"));
		assertThrows(SettingException.class, () -> in.setSetting(DigitalInput.functionNameKey, "  "));
		assertThrows(SettingException.class, () -> in.setSetting(DigitalInput.functionNameKey, "A23CharacterLongName123"));
		assertThrows(SettingException.class, () -> in.setSetting(DigitalInput.outputChannelKey, "2fast"));
		assertThrows(SettingException.class, () -> in.setSetting(DigitalInput.activeStateKey, "HIGH"));
		assertThrows(SettingException.class, () -> in.setSetting(DigitalInput.pinPullKey, "SIDEWAYS"));
		in.setSetting(DigitalInput.pinNameKey, "SIM 1");
		// A pin clash with Door is not caught by setSetting. It shows up only when validate runs.
		assertThrows(SettingException.class, in::validate, "SIM 1 is Door's");
		in.setSetting(DigitalInput.activeStateKey, "Low");
		assertEquals("Low", in.getSetting(DigitalInput.activeStateKey));
		// An input's pull resistance defaults to PULL_UP when none is set.
		assertEquals("PULL_UP", in.getSetting(DigitalInput.pinPullKey));
		PinFunctionRegistry.getInstance().deleteFunctionInstance("Digital_Input", "Spare");

		PinFunctionInstance out = PinFunctionRegistry.getInstance().getFunctionInstance("Digital_Output", "Horn");
		// For outputs, the active state is accepted as "HIGH" and refused as "High", the reverse
		// of inputs.
		assertThrows(SettingException.class, () -> out.setSetting(DigitalOutput.functionNameKey, "Lamp"));
		assertThrows(SettingException.class, () -> out.setSetting(DigitalOutput.activeStateKey, "High"));
		out.setSetting(DigitalOutput.expressionKey, "rpm > 3000");
		out.setSetting(DigitalOutput.pinNameKey, "SIM 11");
		assertThrows(SettingException.class, out::validate, "SIM 11 cannot do output");
		out.setSetting(DigitalOutput.pinNameKey, "SIM 7");
		out.setSetting(DigitalOutput.datalogKey, "true");
		// Turning on data logging makes an output channel name required, and validate reports
		// that.
		SettingException e = assertThrows(SettingException.class, out::validate);
		assertTrue(e.getMessage().contains("OuputChannel is required"));
		out.setSetting(DigitalOutput.channelNameKey, "horn");
		assertTrue(out.validate());

		ShutdownManager sm = ShutdownManager.getInstance();
		// Refused here are a fractional delay, SIM 12 as the key-on pin, SIM 11 as the kill pin,
		// and "On" as the key-on state.
		assertThrows(SettingException.class, () -> sm.setSetting(ShutdownManager.shutdownDelaySetting, "1.5"));
		assertThrows(SettingException.class, () -> sm.setSetting(ShutdownManager.keyOnPinSetting, "SIM 12"));
		assertThrows(SettingException.class, () -> sm.setSetting(ShutdownManager.killPinSetting, "SIM 11"));
		assertThrows(SettingException.class, () -> sm.setSetting(ShutdownManager.keyOnStateSetting, "On"));
	}

	@Test
	@Order(4)
	void providerRestoresARemovedInstanceUnlessTheNameIsTaken() throws Exception {
		// A removed instance is kept for restore, and restoring returns the same object. Once
		// getInstance has made a new instance under that name, restoring the old one returns
		// false.
		DigitalOutputProvider provider = new DigitalOutputProvider();
		PinFunctionInstance a = provider.createInstance();
		provider.removeInstance(a.getName());
		assertFalse(provider.getInstances().contains(a));
		assertTrue(provider.restoreInstance(a.getName()));
		assertTrue(provider.getInstances().contains(a));
		provider.removeInstance(a.getName());
		PinFunctionInstance b = provider.getInstance(a.getName());
		assertNotSame(a, b);
		assertFalse(provider.restoreInstance(a.getName()));
	}

	@Test
	@Order(5)
	void deletedFunctionsLetGoOfTheirPinsAndLogAndComeBackWhenRestored() throws Exception {
		render("action", "deleteFunction", "functionName", "Digital_Input", "instanceId", "Door");
		render("action", "deleteFunction", "functionName", "Digital_Output", "instanceId", "Lamp");
		// This is the log file that order 2 created. Its size is taken after the deletes, so any
		// later growth would mean Door is still logging.
		File log = Project.getCurrent().getLogDir().listFiles((d, n) -> n.startsWith("Input_Door_"))[0];
		long size = log.length();
		send("SIM 1 LOW");
		// There is no state to poll for here, so a fixed half-second wait gives a deleted function
		// time to show it is still reacting.
		Thread.sleep(500);
		// doorOpen keeps the 1.0 left by order 2's final "SIM 1 HIGH".
		assertEquals(1.0, SystemVariables.getInstance().getValue("doorOpen"), "a deleted input no longer follows its pin");
		assertEquals(size, log.length(), "nor is logged");
		assertEquals("SIM 6 HIGH", send("SIM 6 HIGH"), "a deleted output's pin is free");
		render("action", "restoreFunction", "functionName", "Digital_Input", "instanceId", "Door");
		render("action", "restoreFunction", "functionName", "Digital_Output", "instanceId", "Lamp");
		// Once restored, Door reads SIM 1 again, which was set LOW above, so doorOpen returns to
		// 0.0. Lamp takes SIM 6 back as well.
		waitFor("", () -> SystemVariables.getInstance().getValue("doorOpen") == 0.0);
		assertTrue(send("SIM 6 HIGH").startsWith("ERROR"));
	}

	@Test
	@Order(7)
	void savedFunctionsComeBackAfterARestart() throws Exception {
		// Restarting reloads the saved file. Spare was deleted in order 3, so Door is the only
		// input that comes back.
		GpioManager.getInstance().start();
		PinFunction inputs = PinFunctionRegistry.getInstance().getFunction("Digital_Input");
		assertEquals(1, inputs.getInstances().size());
		PinFunctionInstance door = inputs.getInstances().get(0);
		assertEquals("Door", door.getName());
		assertTrue(door.isInitialized());
		assertEquals("doorOpen", door.getSetting(DigitalInput.outputChannelKey));
		assertEquals("SIM 1", door.getSetting(DigitalInput.pinNameKey));
		assertEquals("High", door.getSetting(DigitalInput.activeStateKey));
	}

	@Test
	@Order(8)
	void storedSettingValuesAreEscapedInTheListTheEditorAndThePinTable() throws Exception {
		// The name contains tags and double quotes. Every page must show it escaped and never raw.
		String name = "<i>\"Hi\"</i>", shown = "&lt;i&gt;&quot;Hi&quot;&lt;/i&gt;";
		render("action", "saveFunction", "functionName", "Digital_Input", "instanceId", newInstance("Digital_Input"),
			"SETTING_Function Name", name, "SETTING_PIN Name", "SIM 2", "SETTING_Active State", "High");
		for (String page : new String[] {render(), render("action", "editProvisioning"),
				render("action", "editFunction", "functionName", "Digital_Input", "instanceId", name)}) {
			assertTrue(page.contains(shown) && !page.contains(name), page);
		}
	}

	@Test
	@Order(6)
	void shutdownManagerCountsDownAfterKeyOffAndDropsTheKillPin() throws Exception {
		assumeTrue(System.getenv("PATH").startsWith(new File("stubs/bin").getAbsolutePath()), "stubs/bin must come first on PATH");
		CompletableFuture<String> killPinAtExit = new CompletableFuture<>();
		// The exit hook is replaced through reflection, and the replacement reads SIM 9 at the
		// moment of exit. That captures the kill pin's level just before the program would end.
		Field exit = AppController.class.getDeclaredField("exit");
		exit.setAccessible(true);
		exit.set(null, (IntConsumer) code -> killPinAtExit.complete(call("SIM 9")));
		ShutdownManager sm = ShutdownManager.getInstance();
		sm.setSetting(ShutdownManager.enabledSetting, "true");
		sm.setSetting(ShutdownManager.keyOnPinSetting, "SIM 8");
		// A LOW level on SIM 8 means the key is on.
		sm.setSetting(ShutdownManager.keyOnStateSetting, "LOW");
		sm.setSetting(ShutdownManager.killPinSetting, "SIM 9");
		sm.setSetting(ShutdownManager.shutdownDelaySetting, "2");
		assertTrue(sm.validate());
		send("SIM 8 LOW");
		// Initializing while the key is already on makes the manager hold the kill pin HIGH.
		sm.initialize();
		assertEquals("SIM 9 HIGH", send("SIM 9"));
		send("SIM 8 HIGH");
		// Turning the key off starts the countdown, and the shutdown timer variable falls below
		// the 2-second delay.
		waitFor("", () -> SystemVariables.getInstance().getValue(ShutdownManager.shutDownTimerName) < 2);
		send("SIM 8 LOW");
		// Turning the key back on resets the timer to 2.
		waitFor("", () -> SystemVariables.getInstance().getValue(ShutdownManager.shutDownTimerName) == 2);
		// Waiting past the 2-second delay shows that the cancelled countdown never called exit.
		Thread.sleep(2200);
		assertFalse(killPinAtExit.isDone());
		assertEquals("SIM 9 HIGH", send("SIM 9"));
		send("SIM 8 HIGH");
		// With the key off again, the countdown runs out and calls exit. By then the kill pin
		// reads LOW.
		assertEquals("SIM 9 LOW", killPinAtExit.get(5, TimeUnit.SECONDS), "the kill pin is LOW before the program exits");
	}
}
