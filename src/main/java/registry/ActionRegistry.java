/*
 * Keeps the user actions saved as a JSON array in the app folder and ties each enabled one to a
 * monitor on the active device. The first getInstance loads the file and registers for device
 * lifecycle events. If a device is already active, it starts watching at once; after that,
 * onEnable and onDisable add and remove the monitors. Saving or deleting an action rewrites the
 * whole file and replaces that action's monitor. Actions are matched by name, and callers get deep
 * copies made by a JSON round trip.
 */
package registry;

import action.TargetAction;
import action.TargetActionRegistry;

import app.core.ConfigManager;
import app.core.ConfigurationNotFoundException;
import app.core.Device;
import app.core.ExpressionContext;
import app.core.LifecycleListener;
import app.monitor.ExpressionMonitor;
import app.monitor.LogConfigStore;
import app.monitor.MonitorCallback;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import config.AppPaths;

import useraction.UserAction;

import util.AppLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved user actions (userActions.json in the app folder). Each enabled action is watched by
 * a monitor of the current device, which runs its target action when the trigger turns true.
 */
public class ActionRegistry implements LifecycleListener {
	public static final String FILE_NAME = "userActions.json";
	/**
	 * Monitor names are this prefix plus the action name, which lets one action's monitor be
	 * removed by name.
	 */
	static final String MONITOR_PREFIX = "UserAction:";
	private static ActionRegistry instance = null;
	private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private final List<UserAction> actions = new ArrayList<>();

	public static synchronized ActionRegistry getInstance() {
		if (instance == null) {
			instance = new ActionRegistry();
			instance.load();
			Device d = ConfigManager.getInstance().getActiveDevice();
			ConfigManager.getInstance().addLifecycleListener(instance);
			if (d != null) {
				instance.onEnable(d);
			}
		}
		return instance;
	}

	/**
	 * A copy of the saved action of that name (changes count once saved), or null.
	 */
	public synchronized UserAction get(String name) {
		// Returns the first action with that name. The JSON round trip makes a deep copy, so edits
		// to it change nothing until it is passed to save.
		for (UserAction a : actions) {
			if (a.getName().equals(name)) {
				return gson.fromJson(gson.toJson(a), UserAction.class);
			}
		}
		return null;
	}

	public synchronized List<UserAction> getAll() {
		// Copies the whole list through one JSON round trip, keeping the saved order.
		return new ArrayList<>(Arrays.asList(gson.fromJson(gson.toJson(actions.toArray(new UserAction[0])), UserAction[].class)));
	}

	/**
	 * Adds or replaces the action of that name, writes the file and watches it anew.
	 */
	public void save(UserAction action) {
		// The device is read before taking the lock; when none is active, the action is only
		// written to the file and not watched.
		Device d = ConfigManager.getInstance().getActiveDevice();
		synchronized (this) {
			saveAndWatch(d, action);
		}
	}

	private void saveAndWatch(Device d, UserAction action) {
		int i = 0;
		// Linear search by name: a match is replaced in place and keeps its position, otherwise
		// the action is appended.
		while (i < actions.size() && !actions.get(i).getName().equals(action.getName())) {
			i++;
		}
		if (i < actions.size()) {
			actions.set(i, action);
		} else {
			actions.add(action);
		}
		write();
		if (d != null) {
			// The old monitor is removed even when the new action is disabled, since watch then
			// adds nothing; so disabling an action stops it from firing at once.
			LogConfigStore.getInstance().removeMonitor(d.getName(), MONITOR_PREFIX + action.getName());
			watch(d, action);
		}
	}

	public void delete(String name) {
		Device d = ConfigManager.getInstance().getActiveDevice();
		synchronized (this) {
			// Removes every action of that name; the file is rewritten even if none matched.
			actions.removeIf(a -> a.getName().equals(name));
			write();
			if (d != null) {
				LogConfigStore.getInstance().removeMonitor(d.getName(), MONITOR_PREFIX + name);
			}
		}
	}

	@Override
	public synchronized void onEnable(Device device) {
		// Runs with the lock held, both from getInstance and from device lifecycle events; watch
		// skips disabled actions.
		for (UserAction a : actions) {
			watch(device, a);
		}
	}

	@Override
	public synchronized void onDisable(Device device) {
		// Removes the monitor name of every action, enabled or not.
		for (UserAction a : actions) {
			LogConfigStore.getInstance().removeMonitor(device.getName(), MONITOR_PREFIX + a.getName());
		}
	}

	@Override
	public void onReset(Device device) {
	}

	private void watch(Device d, UserAction a) {
		if (!a.isEnabled()) {
			return;
		}
		try {
			// Any monitor of the same name is removed before adding, so watching an action again
			// does not add a second monitor for it.
			LogConfigStore.getInstance().removeMonitor(d.getName(), MONITOR_PREFIX + a.getName());
			LogConfigStore.getInstance().addMonitor(d.getName(), new ActionMonitor(a));
		} catch (ConfigurationNotFoundException ex) {
			AppLog.error("Unable to watch user action " + a.getName() + ": " + ex.getLocalizedMessage());
		}
	}

	private File file() {
		// The path follows the current app folder on each call, while the list was loaded only
		// once, from the folder in use at first use.
		return new File(AppPaths.getAppDir(), FILE_NAME);
	}

	private void load() {
		File f = file();
		if (f.isFile()) {
			try {
				// An empty file parses to null and leaves the list empty. A read or parse error is
				// logged and also leaves it empty.
				UserAction[] saved = gson.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), UserAction[].class);
				if (saved != null) {
					actions.addAll(Arrays.asList(saved));
				}
			} catch (IOException | RuntimeException ex) {
				AppLog.error("Unable to read " + f + ": " + ex.getLocalizedMessage());
			}
		}
	}

	private void write() {
		File f = file();
		try {
			// Write errors are only logged, so the list in memory and the file can differ until
			// the next successful write.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), gson.toJson(actions.toArray(new UserAction[0])).getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			AppLog.error("Unable to save " + f + ": " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Fires the target action when the trigger turns true; resets on the reset expression, or
	 * after the reset time.
	 */
	static class ActionMonitor extends ExpressionMonitor implements MonitorCallback {
		final UserAction action;
		/**
		 * Time of the last firing in milliseconds; 0 before the first firing.
		 */
		long firedAt = 0;

		ActionMonitor(UserAction action) {
			this.action = action;
			setName(MONITOR_PREFIX + action.getName());
			setActiveExpression(action.getTriggerExpression());
			setInactiveExpression(action.getResetExpression());
			setCallback(this);
		}

		@Override
		protected boolean isInactive(ExpressionContext context) {
			// With a timed reset the reset expression is ignored. For example, an action fired at
			// 10000 with a reset time of 3000 counts as inactive from 13000 on. Before the first
			// firing, firedAt is 0, so the monitor counts as inactive at once.
			if (action.isTimedReset()) {
				return System.currentTimeMillis() - firedAt >= action.getResetTime();
			}
			return super.isInactive(context);
		}

		@Override
		public void onActive() {
			// The firing time is recorded before the target runs, so a timed reset counts from the
			// trigger.
			firedAt = System.currentTimeMillis();
			TargetAction t = TargetActionRegistry.getInstance().get(action.getTargetAction());
			AppLog.info("User action " + action.getName() + " fired: " + action.getTargetAction());
			// An unknown target name is only logged as fired, and nothing runs.
			if (t != null) {
				t.execute();
			}
		}

		@Override
		public void onInactive() {
		}
	}
}
