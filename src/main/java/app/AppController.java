package app;

import config.AppPaths;

import util.AppLog;
import util.CommandLine;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.function.IntConsumer;

/**
 * Owns the main window and the actions that leave the application: exit, restart hand-over,
 * shutting the OS down and handing the screen to the desktop.
 */
public class AppController {
	/** How the process ends; a test puts its own in place. */
	static IntConsumer exit = System::exit;

	private static AppController instance = null;

	private MainFrame mainFrame = null;
	private final UpdateManager updateManager = new UpdateManager();

	public static synchronized AppController getInstance() {
		if (instance == null) {
			instance = new AppController();
		}
		return instance;
	}

	public synchronized MainFrame getMainFrame() {
		if (mainFrame == null) {
			mainFrame = new MainFrame();
		}
		return mainFrame;
	}

	public void openMainWindow() {
		EventQueue.invokeLater(() -> getMainFrame().setVisible(true));
	}

	public UpdateManager getUpdateManager() {
		return updateManager;
	}

	/**
	 * Runs the before-shutdown script, then shuts the OS down and exits.
	 */
	public void shutdown() {
		File script = AppPaths.getBeforeShutdownScript();
		if (script.exists()) {
			AppLog.execute(CommandLine.parse("\"" + script.getAbsolutePath() + "\""));
		}
		AppLog.execute(CommandLine.parse("shutdown -h now"));
		exitApp();
	}

	public void exitApp() {
		AppLog.info("Exiting application.");
		if (mainFrame != null) {
			mainFrame.dispose();
		}
		exit.accept(0);
	}

	public void exitToLxPanel() {
		startLxPanel();
		exitApp();
	}

	public void startLxPanel() {
		startInBackground("lxpanel");
	}

	public void startTerminal() {
		startInBackground("lxterminal");
	}

	/**
	 * Starts the command before it returns (an exit may follow at once) and does not wait for it.
	 */
	private void startInBackground(String command) {
		AppLog.info("Executing: " + command);
		try {
			new ProcessBuilder(CommandLine.parse(command).toArray()).inheritIO().start();
		} catch (IOException e) {
			AppLog.error("Failed to execute " + command + ": " + e.getLocalizedMessage());
		}
	}
}
