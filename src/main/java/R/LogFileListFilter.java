package R;

import java.io.File;
import java.io.FileFilter;

/**
 * The log files a project's log folder lists: files that hold data.
 */
class LogFileListFilter implements FileFilter {

    final LogFileActionsHandler owner;

    LogFileListFilter(LogFileActionsHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.length() > 0;
    }
}
