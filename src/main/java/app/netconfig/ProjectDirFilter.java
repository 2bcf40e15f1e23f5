/*
 * Accepts a path only when projectCfg/project.properties exists beneath it, so project listings
 * skip folders that hold no project.
 */
package app.netconfig;

import java.io.File;
import java.io.FileFilter;

class ProjectDirFilter implements FileFilter {
    final ProjectPage page;

    ProjectDirFilter(ProjectPage page) {
        this.page = page;
    }

    @Override
    public boolean accept(File pathname) {
        File projectCfgProps = new File(pathname, "projectCfg/project.properties");
        return projectCfgProps.exists();
    }
}
