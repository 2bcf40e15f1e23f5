/*
 * Checks that values written by save are read back by a new AppProperties, with typed getters
 * returning the default for a missing key. It also checks that save throws ControllerException
 * when app.dir names a file instead of a folder.
 */
package config;

import errors.ControllerException;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class AppPropertiesTest {

	@Test
	void valueSurvivesSaveAndNewLoad() throws Exception {
		System.setProperty("app.dir", Files.createTempDirectory("app-A").toString());
		AppProperties.getInstance().setString(AppProperties.PORT_PROPERTY, "18111");
		AppProperties.getInstance().setString(AppProperties.AUTO_CONNECT_KEY, "true");
		AppProperties.getInstance().save();

		// A new instance, not getInstance, so that the values come from the saved file.
		AppProperties loaded = new AppProperties();
		assertEquals(18111, loaded.getLong(AppProperties.PORT_PROPERTY, 8080));
		assertTrue(loaded.getBoolean(AppProperties.AUTO_CONNECT_KEY, false));
		assertEquals(8080, loaded.getLong("missing", 8080));
	}

	@Test
	void saveIntoAnUnwritableFolderThrowsControllerException() throws Exception {
		File notADir = Files.createTempFile("app-A", ".txt").toFile();
		// app.dir names a plain file, so no settings file can be written beneath it.
		System.setProperty("app.dir", notADir.getPath());
		AppProperties.getInstance().setString("k", "v");
		assertThrows(ControllerException.class, () -> AppProperties.getInstance().save());
	}
}
