/*
 * Formats each message as time, level and text, prints it and appends it to the file AppPaths
 * names, all under the one lock in write. The level methods, log and logException all feed write;
 * execute runs an external command and logs its output line by line.
 */
package util;

import config.AppPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application's debug log: each line goes to the app debug file and to standard out.
 */
public class AppLog {

	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized write.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static void debug(String message) {
		write("DEBUG", message);
	}

	public static void info(String message) {
		write("INFO", message);
	}

	public static void warn(String message) {
		write("WARN", message);
	}

	public static void error(String message) {
		write("ERROR", message);
	}

	public static void log(String message) {
		info(message);
	}

	public static void logException(Throwable t) {
		StringWriter sw = new StringWriter();
		// The whole stack trace becomes one multi-line ERROR entry.
		t.printStackTrace(new PrintWriter(sw));
		write("ERROR", sw.toString());
	}

	/**
	 * Runs the command, logs each line of its output and returns its exit code (-1 when it could
	 * not be run).
	 */
	public static int execute(CommandLine cmd) {
		info("Executing: " + cmd);
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd.toArray());
			// Merging standard error into standard output lets the single reader below drain both,
			// so the process cannot stall on an unread error pipe.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					info(line);
				}
			}
			// waitFor is reached only after the output has been read to its end.
			int rc = p.waitFor();
			info("Exit code " + rc + " from: " + cmd);
			return rc;
		} catch (IOException | InterruptedException e) {
			error("Failed to execute " + cmd + ": " + e.getLocalizedMessage());
			return -1;
		}
	}

	private static synchronized void write(String level, String message) {
		String line = TIME_FORMAT.format(new Date()) + " " + level + " " + message;
		System.out.println(line);
		File f = AppPaths.getAppDebugFile();
		// Makes the log folder first, since FileWriter does not create missing parent folders.
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f, true)) {
			w.write(line + System.lineSeparator());
		} catch (IOException e) {
			System.err.println("Cannot write " + f + ": " + e.getLocalizedMessage());
		}
	}
}
