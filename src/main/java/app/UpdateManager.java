/*
 * Runs an update check. checkForUpdates reads the URL from the properties and fetches two lines
 * through open. It compares the first line with the running version using compareVersions and
 * records when the check ran. With auto install on and a newer version found, it fetches the
 * package through download. The flags are volatile so other threads can read them through the
 * getters. checkRunning is reset in finally, so it is false again after a failure. Failures
 * surface as AppException, and I/O errors are wrapped with their cause.
 */
package app;

import config.AppPaths;
import config.AppProperties;

import exceptions.AppException;

import util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Checks for a newer version: the update URL (property updateUrl) answers with the latest
 * version on its first line and, optionally, the URL of its package on the second. With auto
 * install on, an available package is downloaded into the app folder's update folder.
 */
public class UpdateManager {
	public static final String UPDATE_URL_KEY = "updateUrl";

	private volatile boolean checkRunning = false;
	private volatile boolean updateAvailable = false;
	private volatile boolean autoInstall = false;
	private volatile String latestVersion = null;

	public boolean isCheckRunning() {
		return checkRunning;
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public void setAutoInstall(boolean autoInstall) {
		this.autoInstall = autoInstall;
	}

	public void checkForUpdates() throws AppException {
		String url = AppProperties.getInstance().getString(UPDATE_URL_KEY, "").trim();
		// A blank URL throws before checkRunning is set, so the flag never turns on.
		if (url.isEmpty()) {
			throw new AppException("No update server set (property " + UPDATE_URL_KEY + ").");
		}
		checkRunning = true;
		try {
			String packageUrl = null;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(open(url), StandardCharsets.UTF_8))) {
				String line = in.readLine();
				if (line == null || line.trim().isEmpty()) {
					throw new AppException("The update server gave no version.");
				}
				latestVersion = line.trim();
				// May be null when the server sends a single line; it is checked only if a
				// download follows.
				packageUrl = in.readLine();
			}
			// True only when strictly newer: "1.2" against a running "1.2.0" compares equal, so no
			// update.
			updateAvailable = compareVersions(latestVersion, AppProperties.version) > 0;
			// Stored as epoch milliseconds, and only after the version line was read.
			AppProperties.getInstance().setString(AppProperties.UPDATE_CHECK_KEY, Long.toString(System.currentTimeMillis()));
			AppLog.info("Latest version: " + latestVersion + ", running: " + AppProperties.version);
			if (updateAvailable && autoInstall) {
				download(packageUrl);
			}
		} catch (IOException e) {
			// Only IOException is wrapped here; an AppException thrown inside passes through
			// unchanged.
			throw new AppException("Update check failed:\n" + e.getLocalizedMessage(), e);
		} finally {
			checkRunning = false;
		}
	}

	private void download(String packageUrl) throws AppException, IOException {
		if (packageUrl == null || packageUrl.trim().isEmpty()) {
			throw new AppException("The update server gave no package for version " + latestVersion + ".");
		}
		packageUrl = packageUrl.trim();
		File dir = new File(AppPaths.getAppDir(), "update");
		// The result of mkdirs is ignored; if the folder is missing, the copy below fails with an
		// IOException.
		dir.mkdirs();
		// The file is named after the last segment of the URL path, without the query:
		// .../pkg/app-1.3.zip?x=1 gives app-1.3.zip.
		File target = new File(dir, new File(new URL(packageUrl).getPath()).getName());
		try (InputStream in = open(packageUrl)) {
			// A package already downloaded under that name is overwritten.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		AppLog.info("Update " + latestVersion + " downloaded to " + target.getAbsolutePath());
	}

	private static InputStream open(String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		// Timeouts of 5 s to connect and 10 s to read, so an unresponsive server cannot block the
		// check indefinitely.
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		return c.getInputStream();
	}

	/**
	 * Compares dotted versions number by number.
	 */
	static int compareVersions(String a, String b) {
		// Splits on runs of non-digits: "1.10.2" gives 1, 10, 2. "v1.2" gives a leading empty part
		// that counts as 0, and missing parts count as 0. So "1.10" is newer than "1.9", because
		// 10 > 9.
		String[] pa = a.split("[^0-9]+");
		String[] pb = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long na = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
			long nb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
			if (na != nb) {
				return Long.compare(na, nb);
			}
		}
		return 0;
	}
}
