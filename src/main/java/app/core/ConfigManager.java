package app.core;

import app.monitor.LogConfigStore;
import app.project.Project;

import comm.CommDriverRegistry;
import comm.DriverManager;

import registry.ActionRegistry;

import util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current device, the one of the open project. It follows the open project: when the
 * project changes, the old device is disabled and the new one enabled, and the lifecycle
 * listeners are told. The first getInstance() starts the engine: the monitor loop of
 * {@link LogConfigStore} and the saved user actions.
 */
public class ConfigManager {
	private static ConfigManager instance = null;

	private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
	private Project project = null;
	private Device device = null;

	public static ConfigManager getInstance() {
		boolean created = false;
		synchronized (ConfigManager.class) {
			if (instance == null) {
				instance = new ConfigManager();
				created = true;
			}
		}
		if (created) {
			ActionRegistry.getInstance();
			LogConfigStore.getInstance();
		}
		return instance;
	}

	/**
	 * The device of the open project, or null when no project is open. Switching devices holds
	 * the lock, so no caller sees the old device once the project has changed.
	 */
	public synchronized Device getActiveDevice() {
		Project p = Project.getCurrent();
		if (p == project) {
			return device;
		}
		project = p;
		Device old = device;
		if (old != null) {
			for (LifecycleListener l : listeners) {
				l.onDisable(old);
			}
			if (old.getCommDriver() != null) {
				old.getCommDriver().stop();
			}
		}
		device = null;
		if (p != null) {
			Device now = new Device(p.getName(), new File(p.getProjectPath()));
			now.setCommDriver(DriverManager.getInstance().createDriver(now, null, CommDriverRegistry.getInstance()));
			device = now;
			try {
				if (now.getCommDriver() != null) {
					now.getCommDriver().start();
				}
			} catch (SaveException ex) {
				AppLog.error("Unable to start the comm driver of " + now.getName() + ": " + ex.getLocalizedMessage());
			}
			for (LifecycleListener l : listeners) {
				l.onEnable(now);
			}
		}
		return device;
	}

	public Device getDevice(String name) {
		Device d = getActiveDevice();
		return d != null && d.getName().equals(name) ? d : null;
	}

	public List<String> getDeviceNames() {
		List<String> names = new ArrayList<>();
		Device d = getActiveDevice();
		if (d != null) {
			names.add(d.getName());
		}
		return names;
	}

	public void addLifecycleListener(LifecycleListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeLifecycleListener(LifecycleListener l) {
		listeners.remove(l);
	}
}
