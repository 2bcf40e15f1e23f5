package app.netconfig;

import java.io.File;
import java.io.FileFilter;

/**
 * The data log files of a project's log folder: files that hold data.
 */
class LogFileFilter implements FileFilter {
	final DataLoggingPage owner;

	LogFileFilter(DataLoggingPage owner) {
		this.owner = owner;
	}

	@Override
	public boolean accept(File file) {
		return file.isFile() && file.length() > 0;
	}
}
