package gui;

import app.AppController;

import util.AppLog;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Restarts the application: starts the same command line again (after a short pause, so this
 * process can free its ports) and exits.
 */
public class RestartManager {
	private static RestartManager instance = null;

	public static synchronized RestartManager getInstance() {
		if (instance == null) {
			instance = new RestartManager();
		}
		return instance;
	}

	public void showMessage(String message) {
		OverlayManager.getInstance().showMessage(message);
	}

	/**
	 * The command line of this process.
	 */
	private List<String> getCommand() {
		ProcessHandle.Info info = ProcessHandle.current().info();
		List<String> cmd = new ArrayList<>();
		cmd.add(info.command().orElse(System.getProperty("java.home") + "/bin/java"));
		for (String arg : info.arguments().orElse(new String[0])) {
			cmd.add(arg);
		}
		return cmd;
	}

	public void restart(Window window) {
		List<String> cmd = new ArrayList<>();
		cmd.add("sh");
		cmd.add("-c");
		cmd.add("sleep 2; exec \"$0\" \"$@\"");
		cmd.addAll(getCommand());
		try {
			AppLog.info("Restarting: " + String.join(" ", getCommand()));
			new ProcessBuilder(cmd).inheritIO().start();
		} catch (IOException e) {
			AppLog.error("Restart failed: " + e.getLocalizedMessage());
			return;
		}
		if (window != null) {
			window.dispose();
		}
		AppController.getInstance().exitApp();
	}
}
