/*
 * Decides which files go into a project archive. Backups, temp files, logs, earlier project
 * archives, zip and csv files, and anything directly inside a restorePoints folder are always
 * excluded. In minimal mode, tune files other than the one named by Project.fileNameToKeep are
 * also dropped, along with anything directly in a TuneView folder and binary, .table and .vex
 * files.
 */
package R;

import config.AppProperties;

import app.project.Project;

import java.io.File;
import java.io.FileFilter;

class ProjectFileFilter implements FileFilter {

    final boolean minimalOnly;
    final ProjectManagerHandler owner;

    ProjectFileFilter(ProjectManagerHandler owner, boolean minimalOnly) {
        this.owner = owner;
        this.minimalOnly = minimalOnly;
    }

    @Override
    public boolean accept(File fileToTest) {
        // Suffix tests run on the lowercased name; the parent test looks only at the immediate
        // folder and is case-sensitive.
        if (fileToTest.getName().toLowerCase().endsWith(AppProperties.BACKUP_SUFFIX)
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.TEMP_SUFFIX)
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.LOG_SUFFIX)
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.PROJECT_EXTENSION)
                || fileToTest.getName().toLowerCase().endsWith(".zip")
                || fileToTest.getName().toLowerCase().endsWith(".csv")
                || fileToTest.getParentFile().getName().equals("restorePoints")) {
            return false;
        }
        // A full export accepts everything that passed the exclusions above.
        if (!minimalOnly) {
            return true;
        }
        // The keep-name comparison is exact, so in minimal mode any other file ending in the tune
        // suffix is dropped.
        if (!fileToTest.getName().equals(Project.fileNameToKeep())
                && fileToTest.getName().toLowerCase().endsWith(AppProperties.TUNE_SUFFIX)) {
            return false;
        }

        if (fileToTest.getParentFile().getName().equals("TuneView")
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.BINARY_SUFFIX)
                || fileToTest.getName().toLowerCase().endsWith(".table")
                || fileToTest.getName().toLowerCase().endsWith(".vex")) {
            return false;
        }

        // In minimal mode, for example, a dashboard file in a folder not named TuneView with none
        // of the listed suffixes is kept.
        return true;
    }
}
