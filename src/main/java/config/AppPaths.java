package config;

import app.project.Project;
import util.AppLog;
import util.Platform;

import java.io.File;
import java.io.IOException;

/**
 * The folders and files of the application: the app folder (system property app.dir, default
 * ".dash" in the user's home), the web folder (system property web.dir, default "web" in the
 * working directory), the projects folder (property projectDirKey, default the app folder's
 * "projects"), the export folder, the start and shutdown scripts and the debug log.
 */
public class AppPaths {

	public static File getAppDir() {
		String dir = System.getProperty("app.dir");
		File appDir = dir == null || dir.isEmpty() ? new File(System.getProperty("user.home"), ".dash") : new File(dir);
		appDir.mkdirs();
		return appDir.getAbsoluteFile();
	}

	public static File getWebDir() {
		return new File(System.getProperty("web.dir", "web")).getAbsoluteFile();
	}

	public static String getProjectDir() {
		String dir = AppProperties.getInstance().getString(AppProperties.projectDirKey, "");
		File projects = dir.isEmpty() ? new File(getAppDir(), "projects") : new File(dir);
		projects.mkdirs();
		return projects.getAbsolutePath();
	}

	public static File getProjectsDir() {
		return new File(getProjectDir());
	}

	public static File getWorkspaceDir() {
		return new File(getProjectDir());
	}

	public static File getExportDir() {
		File dir = new File(getAppDir(), "export");
		dir.mkdirs();
		return dir;
	}

	public static File getAfterStartScript() {
		return new File(getAppDir(), Platform.isWindows() ? "afterStart.bat" : "afterStart.sh");
	}

	public static File getBeforeShutdownScript() {
		return new File(getAppDir(), Platform.isWindows() ? "beforeShutdown.bat" : "beforeShutdown.sh");
	}

	public static File getAppDebugFile() {
		return new File(getAppDir(), "debug.log");
	}

	/**
	 * The project of a folder, or null when it holds none or cannot be read.
	 */
	public static Project loadProjectFile(File projectDir) {
		Project current = Project.getCurrent();
		if (current != null && new File(current.getProjectPath()).equals(projectDir.getAbsoluteFile())) {
			return current;
		}
		try {
			return Project.load(projectDir);
		} catch (IOException e) {
			AppLog.error("Failed to read project " + projectDir + ": " + e.getLocalizedMessage());
			return null;
		}
	}

	public static void saveProjectFile(File projectDir, Project project) {
		try {
			project.save();
		} catch (IOException e) {
			AppLog.error("Failed to save project " + projectDir + ": " + e.getLocalizedMessage());
		}
	}
}
