package dashboard;

import app.AppController;
import app.project.Project;

import com.efiAnalytics.apps.ts.dashboard.Dashboard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dash files of the open project (its dashboard folder, by name) and the dashboard shown.
 */
public class DashboardManager {
	public static final String DASH_EXTENSION = ".dash";

	private static DashboardManager instance = null;

	private Dashboard dashboard = null;

	public static synchronized DashboardManager getInstance() {
		if (instance == null) {
			instance = new DashboardManager();
		}
		return instance;
	}

	public List<File> getDashFiles() {
		Project p = Project.getCurrent();
		File[] files = p == null ? null : p.getDashboardDir().listFiles((dir, name) -> name.toLowerCase().endsWith(DASH_EXTENSION));
		if (files == null) {
			return new ArrayList<>();
		}
		Arrays.sort(files);
		return new ArrayList<>(Arrays.asList(files));
	}

	public synchronized Dashboard getDashboard() {
		return dashboard;
	}

	/**
	 * Loads the dash of a file (none for null) as the one shown.
	 */
	public synchronized Dashboard setDashboard(File dashFile) {
		dashboard = dashFile == null ? null : new Dashboard(dashFile);
		return dashboard;
	}

	/**
	 * Reloads the current dash from its file.
	 */
	public void refresh() {
		AppController.getInstance().getMainFrame().showDash(
				AppController.getInstance().getMainFrame().getCurrentColumnIndex(),
				AppController.getInstance().getMainFrame().getCurrentRowIndex());
	}
}
