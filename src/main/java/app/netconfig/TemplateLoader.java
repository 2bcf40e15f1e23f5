/*
 * Reads page templates as UTF-8 text from the web root. readTemplate adds the "templates/" prefix
 * and delegates to readWorkingDirFile, which resolves the name under Defaults.getWebRoot() and
 * throws FileNotFoundException when the file does not exist.
 */
package app.netconfig;

import files.FileUtil;
import app.config.Defaults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TemplateLoader {
    public static String readWorkingDirFile(String fileName) throws IOException {
        File file = new File(Defaults.getWebRoot().getPath(), fileName);

        if (!file.exists()) {
            throw new FileNotFoundException("index.html not found in working dir.");
        }

        byte[] bytes = FileUtil.readBytes(file);

        return new String(bytes, "UTF-8");
    }

    public static String readTemplate(String fileName) throws IOException {
        return readWorkingDirFile("templates/" + fileName);
    }
}
