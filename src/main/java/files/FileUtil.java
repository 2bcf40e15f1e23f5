/*
 * Reads a whole file into bytes, and writes bytes to a file, creating missing parent folders first
 * and replacing any existing content.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads and writes whole files.
 */
public class FileUtil {

	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void write(File file, byte[] bytes) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.write(file.toPath(), bytes);
	}
}
