package app.datalog;

import app.core.SystemVariables;
import app.project.Project;

import util.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples each scheduled task at its rate into the data log folder of the open project, one
 * .csv file a task and log (Time in seconds, value). Logging runs while a project is open;
 * when a data log start condition is enabled it runs only from its start to its stop.
 * AppEvent.dataLogTime holds the seconds logged so far, 0 when not logging.
 */
public class TaskScheduler {
	public static final String DATA_LOG_TIME = "dataLogTime";
	private static final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();
	private static final Map<ScheduledTask, Writer> writers = new HashMap<>();
	private static boolean triggered = false;
	private static boolean started = false;
	private static Project logProject = null;
	private static long logStart = 0;
	private static String logStamp = null;
	private static Thread thread = null;

	static {
		SystemVariables.getInstance().addChannel(DATA_LOG_TIME);
	}

	/**
	 * Adds a task, in place of one of the same name.
	 */
	public static synchronized void schedule(ScheduledTask task) {
		for (ScheduledTask t : tasks) {
			if (t.getName().equals(task.getName())) {
				tasks.remove(t);
				close(t);
			}
		}
		tasks.add(task);
		if (thread == null) {
			thread = new Thread(TaskScheduler::run, "TaskScheduler");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Removes a task and closes its log.
	 */
	public static synchronized void unschedule(ScheduledTask task) {
		tasks.remove(task);
		close(task);
	}

	/**
	 * True: logging waits for a start condition (startLogging); false: logging always runs.
	 */
	public static synchronized void setTriggered(boolean waitForStart) {
		if (waitForStart != triggered) {
			triggered = waitForStart;
			started = false;
		}
	}

	public static synchronized void startLogging() {
		started = true;
	}

	public static synchronized void stopLogging() {
		started = false;
		sample(System.currentTimeMillis());
	}

	public static synchronized boolean isLogging() {
		return Project.getCurrent() != null && (!triggered || started);
	}

	private static void run() {
		while (true) {
			sample(System.currentTimeMillis());
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One pass: opens or closes the log as the open project and the start/stop state say, and
	 * writes the tasks that are due.
	 */
	static synchronized void sample(long now) {
		Project wanted = isLogging() ? Project.getCurrent() : null;
		if (wanted != logProject) {
			for (ScheduledTask t : tasks) {
				close(t);
			}
			logProject = wanted;
			logStart = now;
			logStamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date(now));
		}
		if (logProject == null) {
			SystemVariables.getInstance().setValue(DATA_LOG_TIME, 0);
			return;
		}
		SystemVariables.getInstance().setValue(DATA_LOG_TIME, (now - logStart) / 1000.0);
		for (ScheduledTask t : tasks) {
			if (now < t.nextDue) {
				continue;
			}
			t.nextDue = now + 1000 / Math.max(1, t.getRate());
			try {
				Writer w = writers.get(t);
				if (w == null) {
					File dir = logProject.getLogDir();
					dir.mkdirs();
					File f = new File(dir, t.getName().replaceAll("[^A-Za-z0-9_-]", "_") + "_" + logStamp + ".csv");
					boolean isNew = !f.exists();
					w = new FileWriter(f, true);
					if (isNew) {
						w.write("Time," + t.getName() + "\n");
					}
					writers.put(t, w);
				}
				double v = t.getValueProvider().getValue();
				w.write(String.format(Locale.ROOT, "%.3f", (now - logStart) / 1000.0) + "," + (v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v)) + "\n");
				w.flush();
			} catch (IOException | RuntimeException ex) {
				AppLog.error("Data log task " + t.getName() + ": " + ex.getLocalizedMessage());
			}
		}
	}

	private static void close(ScheduledTask t) {
		Writer w = writers.remove(t);
		if (w != null) {
			try {
				w.close();
			} catch (IOException ex) {
				AppLog.error("Unable to close the data log of " + t.getName() + ": " + ex.getLocalizedMessage());
			}
		}
	}
}
