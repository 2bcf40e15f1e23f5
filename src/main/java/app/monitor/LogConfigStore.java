/*
 * Keeps each device's data log start and stop conditions as flat properties keyed
 * device.name.field, rereading the file on every access and rewriting it on every change. A single
 * daemon thread calls evaluate every PERIOD_MILLIS: it runs the device's registered monitors,
 * rebuilds the trigger monitors whenever the open project differs from the one they were built
 * for, and then runs them. Any stored change clears that project mark, so the next round rebuilds
 * the triggers from the new file.
 */
package app.monitor;

import app.core.ConfigManager;
import app.core.ConfigurationNotFoundException;
import app.core.Device;
import app.datalog.LoggingConstants;
import app.datalog.TaskScheduler;
import app.project.Project;

import util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data log start and stop conditions of each device, kept in projectCfg/logConfigs.properties
 * of the open project, and the expression monitors of each device. A thread evaluates the
 * monitors of the current device continuously (every 50 ms), and with them the enabled start and
 * stop conditions, which start and stop the data log.
 */
public class LogConfigStore {
	public static final String FILE_NAME = "logConfigs.properties";
	public static final long PERIOD_MILLIS = 50;
	private static LogConfigStore instance = null;

	/**
	 * Monitors by device name; the copy-on-write lists let the monitor thread iterate while other
	 * threads add or remove.
	 */
	private final Map<String, List<ExpressionMonitor>> monitors = new ConcurrentHashMap<>();
	private final List<ExpressionMonitor> logTriggers = new CopyOnWriteArrayList<>();
	/**
	 * Project the triggers were built for; the triggers are rebuilt whenever it differs from the
	 * open project.
	 */
	private Project triggerProject = null;

	public static synchronized LogConfigStore getInstance() {
		if (instance == null) {
			instance = new LogConfigStore();
			// The thread starts only with the first call; as a daemon it does not keep the JVM
			// alive.
			Thread t = new Thread(instance::run, "ExpressionMonitors");
			t.setDaemon(true);
			t.start();
		}
		return instance;
	}

	/**
	 * The saved condition of that name, or a new disabled one.
	 */
	public synchronized LogConfig getConfig(String deviceName, String name) {
		// For device dev1 and name Start, this reads dev1.Start.condition, dev1.Start.status and
		// dev1.Start.enabled; with no project open, load returns empty properties, so the defaults
		// apply.
		Properties props = load();
		LogConfig c = new LogConfig(name);
		String key = deviceName + "." + name;
		c.setCondition(props.getProperty(key + ".condition", ""));
		c.setStatus(props.getProperty(key + ".status", ""));
		c.setEnabled(Boolean.parseBoolean(props.getProperty(key + ".enabled", "false")));
		return c;
	}

	public synchronized void removeConfig(String deviceName, String name) {
		Properties props = load();
		String key = deviceName + "." + name;
		// The non-short-circuit | removes all three keys even when the first is found; the file is
		// rewritten only if at least one key existed.
		if (props.remove(key + ".condition") != null | props.remove(key + ".status") != null | props.remove(key + ".enabled") != null) {
			store(props);
		}
	}

	public synchronized void saveConfig(String deviceName, LogConfig config) throws ConfigurationNotFoundException {
		// An unknown device fails before anything is written.
		if (ConfigManager.getInstance().getDevice(deviceName) == null) {
			throw new ConfigurationNotFoundException("No configuration for device: " + deviceName);
		}
		Properties props = load();
		String key = deviceName + "." + config.getName();
		props.setProperty(key + ".condition", config.getCondition());
		props.setProperty(key + ".status", config.getStatus());
		props.setProperty(key + ".enabled", Boolean.toString(config.isEnabled()));
		store(props);
	}

	public void addMonitor(String deviceName, ExpressionMonitor monitor) throws ConfigurationNotFoundException {
		if (ConfigManager.getInstance().getDevice(deviceName) == null) {
			throw new ConfigurationNotFoundException("No configuration for device: " + deviceName);
		}
		// computeIfAbsent creates the device's list once and then adds the monitor to it.
		monitors.computeIfAbsent(deviceName, k -> new CopyOnWriteArrayList<>()).add(monitor);
	}

	public void removeMonitor(String deviceName, String monitorName) {
		List<ExpressionMonitor> list = monitors.get(deviceName);
		if (list != null) {
			// Removes every monitor with that name, not just the first one.
			list.removeIf(m -> m.getName().equals(monitorName));
		}
	}

	/**
	 * One round: evaluates the monitors of the current device and its data log conditions.
	 */
	public void evaluate() {
		Device d = ConfigManager.getInstance().getActiveDevice();
		if (d == null) {
			return;
		}
		// A device with no monitors gets a fresh empty list; a runtime failure in one monitor is
		// logged and the others still run.
		for (ExpressionMonitor m : monitors.getOrDefault(d.getName(), new ArrayList<>())) {
			try {
				m.evaluate(d);
			} catch (RuntimeException ex) {
				AppLog.error("Monitor " + m.getName() + " failed: " + ex);
			}
		}
		// Same lock as the synchronized methods whose store clears triggerProject, so a rebuild
		// cannot interleave with a save.
		synchronized (this) {
			if (triggerProject != Project.getCurrent()) {
				loadTriggers(d);
			}
		}
		// Trigger failures are not caught here; they reach run, which logs them.
		for (ExpressionMonitor m : logTriggers) {
			m.evaluate(d);
		}
	}

	private void run() {
		while (true) {
			try {
				evaluate();
				// An exception thrown by evaluate skips this sleep, so the next round starts at
				// once.
				Thread.sleep(PERIOD_MILLIS);
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException ex) {
				AppLog.error("Monitor loop: " + ex);
			}
		}
	}

	/**
	 * The enabled start and stop conditions of the device become monitors that start and stop
	 * the data log.
	 */
	private void loadTriggers(Device d) {
		// Marked first, so this project is not rebuilt again on the next round.
		triggerProject = Project.getCurrent();
		logTriggers.clear();
		LogConfig start = getConfig(d.getName(), LoggingConstants.startConfigName);
		// Whether the scheduler waits for a start is set from the start condition's enabled flag
		// alone, before its text is checked.
		TaskScheduler.setTriggered(start.isEnabled());
		for (LogConfig c : new LogConfig[] {start, getConfig(d.getName(), LoggingConstants.stopConfigName)}) {
			if (c.isEnabled() && !c.getCondition().isEmpty()) {
				// The status decides the action, not which condition this is: a status equal to
				// stopStatus stops logging, and any other status starts it.
				boolean stop = c.getStatus().equals(LoggingConstants.stopStatus);
				ExpressionMonitor m = new ExpressionMonitor();
				m.setName(c.getName());
				m.setActiveExpression(c.getCondition());
				// The negation, wrapped in parentheses to keep the condition's own precedence,
				// rearms the monitor once the condition turns false, so the action fires again on
				// each change from false to true.
				m.setInactiveExpression("!(" + c.getCondition() + ")");
				m.setCallback(new MonitorCallback() {
					@Override
					public void onActive() {
						if (stop) {
							TaskScheduler.stopLogging();
						} else {
							TaskScheduler.startLogging();
						}
					}

					@Override
					public void onInactive() {
					}
				});
				logTriggers.add(m);
			}
		}
	}

	private File file() {
		Project p = Project.getCurrent();
		// Null when no project is open; load then yields empty properties and store writes
		// nothing.
		return p == null ? null : new File(p.getProjectPath(), Project.CONFIG_DIR_NAME + "/" + FILE_NAME);
	}

	private Properties load() {
		Properties props = new Properties();
		File f = file();
		if (f != null && f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (IOException ex) {
				AppLog.error("Unable to read " + f + ": " + ex.getLocalizedMessage());
			}
		}
		return props;
	}

	private void store(Properties props) {
		// Cleared even if the write below fails, so the next evaluate round rebuilds the triggers.
		triggerProject = null;
		File f = file();
		if (f == null) {
			return;
		}
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			// This rewrites the whole file, so props must hold every device's keys; each caller
			// loads them first.
			props.store(out, "Data log start and stop conditions");
		} catch (IOException ex) {
			AppLog.error("Unable to save " + f + ": " + ex.getLocalizedMessage());
		}
	}
}
