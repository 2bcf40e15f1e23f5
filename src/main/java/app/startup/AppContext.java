package app.startup;

import app.AppController;
import app.project.Project;

import config.AppProperties;

import dashboard.DashboardManager;

import errors.ControllerException;

import files.FileUtil;

import util.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * The application's shared state: the open project, the project's dash files as a grid shown in
 * the main window, and the licence object.
 */
public class AppContext {
	public static final String LAST_PROJECT_KEY = "lastProjectPath";

	private static AppContext instance = null;

	public static synchronized AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	public LicenseManager getRegistration() {
		return LicenseManager.getInstance();
	}

	public DashboardManager getDisplayManager() {
		return DashboardManager.getInstance();
	}

	/**
	 * The folder of the open project, or null.
	 */
	public String getProjectLocation() {
		Project p = Project.getCurrent();
		return p == null ? null : p.getProjectPath();
	}

	/**
	 * Closes the project at currentLocation (if any) and opens the one at projectPath, shows its
	 * first dash and remembers it for the next start.
	 */
	public synchronized boolean loadProject(String currentLocation, String projectPath) {
		try {
			Project.open(new File(projectPath));
		} catch (IOException e) {
			AppLog.error("Failed to open project " + projectPath + ": " + e.getLocalizedMessage());
			throw new UncheckedIOException(e);
		}
		ConnectionManager.getInstance().tryStartSlaves();
		AppProperties.getInstance().setString(LAST_PROJECT_KEY, Project.getCurrent().getProjectPath());
		try {
			AppProperties.getInstance().save();
		} catch (ControllerException e) {
			AppLog.warn("Failed to save last project: " + e.getLocalizedMessage());
		}
		moveToDashIndex(0);
		return true;
	}

	public int getDashCount() {
		return getDisplayManager().getDashFiles().size();
	}

	/**
	 * The dash file at a grid index (row by row); out of range, a file of that index that does
	 * not exist.
	 */
	public File getDashFile(int index) {
		List<File> files = getDisplayManager().getDashFiles();
		if (index >= 0 && index < files.size()) {
			return files.get(index);
		}
		Project p = Project.getCurrent();
		return new File(p == null ? new File(".") : p.getDashboardDir(), "dash" + index + DashboardManager.DASH_EXTENSION);
	}

	/**
	 * Writes the uploaded dash file over the dash at index and shows it again.
	 */
	public void replaceDash(File dashFile, int index) throws ControllerException {
		if (Project.getCurrent() == null) {
			throw new ControllerException("No Project Opened!");
		}
		List<File> files = getDisplayManager().getDashFiles();
		if (index < 0 || index >= files.size()) {
			throw new ControllerException("No dash at index " + index + ", dash count: " + files.size());
		}
		try {
			FileUtil.write(files.get(index), FileUtil.readBytes(dashFile));
		} catch (IOException e) {
			throw new ControllerException("Failed to replace dash: " + e.getLocalizedMessage());
		}
		getDisplayManager().refresh();
		moveToDashIndex(index);
	}

	/**
	 * Columns of the dash grid: the dashes are laid out row by row in a near square.
	 */
	public int getColumnCount() {
		return Math.max(1, (int) Math.ceil(Math.sqrt(getDashCount())));
	}

	private int currentIndex() {
		return AppController.getInstance().getMainFrame().getCurrentRowIndex() * getColumnCount()
				+ AppController.getInstance().getMainFrame().getCurrentColumnIndex();
	}

	public void moveToDashIndex(int index) {
		int count = getDashCount();
		if (count == 0) {
			AppController.getInstance().getMainFrame().showDash(0, 0);
			return;
		}
		if (index < 0 || index >= count) {
			return;
		}
		int cols = getColumnCount();
		AppController.getInstance().getMainFrame().showDash(index % cols, index / cols);
	}

	public void moveLeft() {
		int cols = getColumnCount();
		int row = currentIndex() / cols;
		int col = AppController.getInstance().getMainFrame().getCurrentColumnIndex() - 1;
		if (col < 0) {
			col = Math.min(cols, getDashCount() - row * cols) - 1;
		}
		moveToDashIndex(row * cols + col);
	}

	public void moveRight() {
		int cols = getColumnCount();
		int row = currentIndex() / cols;
		int col = AppController.getInstance().getMainFrame().getCurrentColumnIndex() + 1;
		if (col >= cols || row * cols + col >= getDashCount()) {
			col = 0;
		}
		moveToDashIndex(row * cols + col);
	}

	public void moveUp() {
		int cols = getColumnCount();
		int index = currentIndex() - cols;
		if (index < 0) {
			index = currentIndex() + ((getDashCount() - 1 - currentIndex()) / cols) * cols;
		}
		moveToDashIndex(index);
	}

	public void moveDown() {
		int cols = getColumnCount();
		int index = currentIndex() + cols;
		if (index >= getDashCount()) {
			index = currentIndex() % cols;
		}
		moveToDashIndex(index);
	}
}
