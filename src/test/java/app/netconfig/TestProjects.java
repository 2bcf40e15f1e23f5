/*
 * Sets up a project with an empty properties file and a channels.txt listing rpm and tps. params
 * turns a flat key, value list into Properties, and waitFor polls a condition until it holds or a
 * time limit passes.
 */
package app.netconfig;

import app.project.Project;

import config.AppPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Opens a project with the channels rpm and tps in a temp app folder; the request values and the
 * wait that the tests share.
 */
public final class TestProjects {

	static Project open(String name) throws IOException {
		// Each call points app.dir at a new temp folder, so projects and settings from earlier
		// calls are not in it.
		System.setProperty("app.dir", Files.createTempDirectory("app-D-test").toString());
		File dir = new File(AppPaths.getProjectsDir(), name);
		new File(dir, Project.CONFIG_DIR_NAME).mkdirs();
		// An empty properties file is written because Project.open is given this folder.
		Files.write(new File(dir, Project.CONFIG_DIR_NAME + "/" + Project.PROPERTIES_FILE).toPath(), new byte[0]);
		Files.write(new File(dir, Project.CONFIG_DIR_NAME + "/channels.txt").toPath(), "rpm\ntps\n".getBytes());
		return Project.open(dir);
	}

	public static Properties params(String... keyValues) {
		Properties p = new Properties();
		// Keys and values are read in pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last key; for example, params("a") fails.
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 5 seconds. The final check lets a condition that turns true
		// at the last moment still pass; otherwise the assertion fails with the message what.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean(), what);
	}
}
