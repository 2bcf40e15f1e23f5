package comm;

import java.io.File;

/**
 * A connection interface that works from a file; the project records that file when the
 * interface settings are saved.
 */
public interface FileBackedInterface {

	public File getSettingsFile();

	public void setSettingsFile(File file);
}
