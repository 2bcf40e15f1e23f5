package progress;

import util.AppLog;

/**
 * The current status text of the application (shown while it loads).
 */
public class StatusReporter {
	private static StatusReporter instance = null;
	private volatile String status = "";

	public static synchronized StatusReporter getInstance() {
		if (instance == null) {
			instance = new StatusReporter();
		}
		return instance;
	}

	public void setStatus(String status) {
		this.status = status;
		AppLog.info(status);
	}
}
