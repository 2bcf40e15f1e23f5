package progress;

import util.AppLog;

/**
 * The one long task that runs now: its title and done fraction. Starting and finishing a task
 * fires the ProgressEvents of its title and sets the status.
 */
public class ProgressMonitor {
	private static ProgressMonitor instance = null;
	private String task = null;
	private double progress = 0;

	public static synchronized ProgressMonitor getInstance() {
		if (instance == null) {
			instance = new ProgressMonitor();
		}
		return instance;
	}

	public void startTask(String title) {
		synchronized (this) {
			task = title;
			progress = 0;
		}
		StatusReporter.getInstance().setStatus(title);
		ProgressEvents.getInstance().fireStart(title, title);
	}

	public synchronized void updateProgress(double propDone) {
		progress = propDone;
	}

	public void finishTask() {
		String title;
		synchronized (this) {
			title = task;
			task = null;
			progress = 1;
		}
		if (title != null) {
			StatusReporter.getInstance().setStatus(title + " done.");
			ProgressEvents.getInstance().fireEnd(title, title);
		}
	}

	/**
	 * Ends the running task, if any.
	 */
	public void stop() {
		if (getTask() != null) {
			AppLog.info("Stopping " + getTask());
			finishTask();
		}
	}

	public synchronized String getTask() {
		return task;
	}
}
