package app.startup;

import java.awt.Component;
import java.io.File;

import app.AppController;
import app.core.ConfigManager;
import app.project.Project;
import app.pin.GpioManager;
import config.AppPaths;
import config.AppProperties;
import util.AppLog;
import util.CommandLine;

/**
 * The start of the program: configures the product, runs the two loaders side by side and, once
 * both are done, opens the main window and starts the pins, the connection state, the last
 * project and the after-start script.
 */
public class AppStartup {
	/**
	 * The window that messages attach to: none until the main window opens.
	 */
	Component parent = null;
	private LanguageLoader languageLoader;
	private StartupLoader startupLoader;

	/**
	 * Returns once both loaders are done and the program is ready.
	 */
	public static void main(String[] args) throws InterruptedException {
		new AppStartup().start(args);
	}

	void start(String[] args) throws InterruptedException {
		AppLog.info("Starting " + AppInfo.appName + " " + AppProperties.version + " in " + AppPaths.getAppDir());
		new AppConfigurator().configure(args, jarName());
		languageLoader = new LanguageLoader(this);
		startupLoader = new StartupLoader(this);
		languageLoader.start();
		startupLoader.start();
		languageLoader.join();
		startupLoader.join();
	}

	/**
	 * Called by the StartupLoader; waits for the LanguageLoader (translator, default view, web
	 * server) before it opens the main window.
	 */
	public void notifyReady() {
		try {
			languageLoader.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		AppController.getInstance().openMainWindow();
		parent = AppController.getInstance().getMainFrame();
		try {
			GpioManager.getInstance().start();
		} catch (Exception | UnsatisfiedLinkError e) {
			AppLog.error("Failed to start the pins: " + e);
		}
		ConnectionManager.getInstance().initState();
		String lastProject = AppProperties.getInstance().getString(AppContext.LAST_PROJECT_KEY, "");
		if (!lastProject.isEmpty() && new File(lastProject, Project.CONFIG_DIR_NAME + File.separator + Project.PROPERTIES_FILE).isFile()) {
			AppContext.getInstance().loadProject(null, lastProject);
		}
		ConfigManager.getInstance();
		runAfterStartScript();
		AppLog.info(AppInfo.appName + " ready.");
	}

	private void runAfterStartScript() {
		File script = AppPaths.getAfterStartScript();
		if (script.isFile()) {
			Thread t = new Thread(() -> AppLog.execute(CommandLine.parse("\"" + script.getAbsolutePath() + "\"")), "afterStartScript");
			t.setDaemon(true);
			t.start();
		}
	}

	private static String jarName() {
		try {
			return new File(AppStartup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
		} catch (Exception e) {
			return "";
		}
	}
}
