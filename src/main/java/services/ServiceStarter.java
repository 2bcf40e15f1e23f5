package services;

import R.ServerLauncher;
import util.AppLog;

/**
 * Starts the background services of the application: the web server.
 */
public class ServiceStarter {

	public static void start() {
		try {
			ServerLauncher.start();
		} catch (Exception e) {
			AppLog.error("Failed to start the web server: " + e.getLocalizedMessage());
			AppLog.logException(e);
		}
	}
}
