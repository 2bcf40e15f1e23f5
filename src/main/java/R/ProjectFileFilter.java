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
        if (fileToTest.getName().toLowerCase().endsWith(AppProperties.EXCLUDED_SUFFIX_A)
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.EXCLUDED_SUFFIX_B)
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.EXCLUDED_SUFFIX_C)
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.PROJECT_EXTENSION)
                || fileToTest.getName().toLowerCase().endsWith(".zip")
                || fileToTest.getName().toLowerCase().endsWith(".csv")
                || fileToTest.getParentFile().getName().equals("restorePoints")) {
            return false;
        }
        if (!minimalOnly) {
            return true;
        }
        if (!fileToTest.getName().equals(Project.fileNameToKeep())
                && fileToTest.getName().toLowerCase().endsWith(AppProperties.CONDITIONAL_SUFFIX)) {
            return false;
        }

        if (fileToTest.getParentFile().getName().equals("TuneView")
                || fileToTest.getName().toLowerCase().endsWith(AppProperties.EXCLUDED_SUFFIX_D)
                || fileToTest.getName().toLowerCase().endsWith(".table")
                || fileToTest.getName().toLowerCase().endsWith(".vex")) {
            return false;
        }

        return true;
    }
}
