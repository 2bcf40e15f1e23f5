/*
 * Serves the project management page: it handles two actions, changing the projects folder and
 * opening an installed project, then builds either a panel of project forms or a list of installed
 * projects. render handles the action first, so any message from it appears above the view built
 * afterwards. The userMessage field is shared by render and openProject; render resets it from the
 * request at the start and clears it once written out. Installed projects are found by listing the
 * projects folder through ProjectDirFilter.
 */
package app.netconfig;

import app.startup.AppContext;
import app.startup.AppInfo;

import errors.ControllerException;

import app.project.Project;

import config.AppPaths;
import config.AppProperties;

import util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectPage implements Page {
    /**
     * Feedback for the current render; set by the action handling and cleared after it is written
     * into the output.
     */
    String userMessage = "";

    @Override
    public String getId() {
        return "project";
    }

    @Override
    public String getTitle() {
        return "Project Management";
    }

    @Override
    public String render(String pageId, Properties httpRequestParams, boolean connected) {
        Project project = Project.getCurrent();
        // Text after the first dot of pageId selects the view, e.g. "project.listProjects" gives
        // "listProjects" and the project list, while plain "project" gives empty text and the
        // panel.
        String subAction = pageId.contains(".") ? pageId.substring(pageId.indexOf(".") + 1, pageId.length()) : "";
        //Initialize with any message left over from previous screen
        userMessage = StringUtil.escapeHtml(httpRequestParams.getProperty("userMessage", ""));
        String action = httpRequestParams.getProperty("action", "");

        if(action.equals("setProjectDir")) {
            AppPaths.getProjectDir();
            String newPath = httpRequestParams.getProperty("path");
            File nd = new File(newPath);
            // A path that doesn't exist or names a plain file is rejected with an escaped message,
            // and nothing is stored.
            if(!nd.exists() || !nd.isDirectory()) {
                userMessage += StringUtil.escapeHtml(newPath) + "<br>Is not a valid directory on the dashboards file system.";
            } else {
                // The absolute path is stored so later lookups don't depend on the working
                // directory; a save failure is only logged, leaving the new value set but not
                // persisted.
                AppProperties.getInstance().setString(AppProperties.projectDirKey, nd.getAbsolutePath());
                try {
                    AppProperties.getInstance().save();
                } catch (ControllerException e) {
                    Logger.getLogger(PreferencesPage.class.getName()).log(Level.SEVERE, "Failed to save AppProperties..", e);
                }
            }
        } else if(action.equals("openProjects")) {
            openProject(httpRequestParams);
        }

        StringBuilder sb = new StringBuilder();

        // Any message is shown in bold above the view and then cleared from the field.
        if (userMessage != null && !userMessage.isEmpty()) {
            sb.append("<strong>").append(userMessage).append("</strong><br>");
            userMessage = "";
        }

        // The view is chosen after the action ran, so opening a project from the list lands back
        // on the panel with its message.
        if(subAction.equals("listProjects")) {
            sb = buildProjectList(sb);
        } else {
            sb = buildProjectPanel(sb, project, connected);
        }

    	return sb.toString();
	}

    /**
     * Opens the project named in the request, as sent by the links buildProjectList emits; each
     * failure sets userMessage and returns before anything is loaded.
     */
    private void openProject(Properties httpRequestParams) {
        String projectName = httpRequestParams.getProperty("projectName");
        if (projectName == null || projectName.isEmpty()) {
            userMessage = "Project Name is required.";
            return;
        }

        // The name is resolved inside the configured projects folder, e.g. projectName "Car"
        // becomes the folder Car under that directory.
        File projDir = new File(AppPaths.getProjectDir(), projectName);
        if(!projDir.exists()) {
            userMessage = "Project " + StringUtil.escapeHtml(projectName) +" not found at: " + StringUtil.escapeHtml(projDir.getAbsolutePath());
            return;
        }

        // AppContext does the loading, given the current project location and the chosen folder's
        // absolute path.
        AppContext.getInstance().loadProject(AppContext.getInstance().getProjectLocation(), projDir.getAbsolutePath());
        userMessage = StringUtil.escapeHtml(projectName) + " opened.";
        // The action entry is removed from the caller's request properties, so that object no
        // longer names openProjects after this call.
        httpRequestParams.remove("action");
        try {
            AppProperties.getInstance().save();
        } catch (ControllerException e) {
            Logger.getLogger(PreferencesPage.class.getName()).log(Level.SEVERE, "Failed to save AppProperties..", e);
        }
    }

    /**
     * Builds the default view as table rows appended to sb: the folder form and upload form
     * always, plus download and open links when they apply.
     */
    private StringBuilder buildProjectPanel(StringBuilder sb, Project project, boolean connected) {
        sb.append("<h2>Project</h2>");
        sb.append("<table><tr><td>");
        sb.append("<tr><td>");
        // The browse-dialog link uses the appAction scheme and is only offered when not connected.
        if(!connected) {
            sb.append("<a href=\"appAction:browseProjects\">Open Projects Dialog</a>");
            sb.append("</td></tr>");
            sb.append("<tr><td>");
            sb.append("</td></tr>");
            sb.append("<tr><td>");
        }
        String projectDir = AppPaths.getProjectDir();
        //Form to set new project folder
        sb.append("        \n" +
                "<form action=\"/index.html\" method=\"post\" ><h3>Project Folder Path.</h3>");
        sb.append("<br><br>\n");
        sb.append("            <input type=\"text\" name=\"path\" id=\"path\" value=\"" + StringUtil.escapeHtml(projectDir) + "\" size=\"50\">\n");
        // Posting with pageId project.setProjectDir routes back through render's setProjectDir
        // action; that suffix isn't listProjects, so the panel is shown again afterwards.
        sb.append("            <input type=\"hidden\" name=\"pageId\" id=\"pageId\" value=\"project.setProjectDir\">\n");
        sb.append("            <input type=\"hidden\" name=\"action\" id=\"action\" value=\"setProjectDir\"><br>\n");
        sb.append("            <input type=\"submit\" value=\"Update Projects Folder Path\" name=\"submitBtn\" onClick=\"this.form.submit(); this.disabled=true; \">\n" +
                "        </form><br>\n");
        sb.append("</td></tr>");
        sb.append("<tr><td>");
        sb.append("</td></tr>");
        sb.append("<tr><td>");
        // The upload form posts the chosen .tsproj file as multipart data to /projectManager
        // rather than to this page, and successRedirect names the page to return to with a
        // URL-encoded message.
        sb.append("        \n" +
                "<form name=\"frmUpload\" action=\"/projectManager\" method=\"post\" enctype=\"multipart/form-data\" onSubmit=\"frmUpload.submit.disabled=true;\"><h3>Upload a Project Archive.</h3>");
        sb.append(AppInfo.getInstance().getName()).append(" can use any TunerStudio Project.<br>\n" +
                "Create a Project archive in TunerStudio and upload it here.<br>");
        sb.append("Your project with all dashboard will then be available on in TS Dash.<br><br>\n");
        sb.append("            <input type=\"file\" accept=\".tsproj\" name=\"projectFile\" id=\"projectFile\">\n");
        sb.append("            <input type=\"hidden\" name=\"pageId\" id=\"pageId\" value=\"project\">\n");
        sb.append("            <input type=\"hidden\" name=\"action\" id=\"action\" value=\"uploadAndOpenProject\"><br>\n");
        sb.append("            <input type=\"hidden\" name=\"successRedirect\" id=\"successRedirect\" value=\"/index.html?pageId=project&userMessage=Project%20Uploaded\"><br>\n");
        sb.append("            <input type=\"submit\" name=\"submit\" value=\"Upload and Open Project\" name=\"submitBtn\" onClick=\"this.form.submit(); this.disabled=true; \">\n" + "        </form><br>\n");
        sb.append("</td></tr>");
        // The download link needs both a connection and a loaded project.
        if (connected && project != null) {
            sb.append("<tr><td>");
            sb.append("<h3>Project Download</h3>");
            sb.append("<a href=\"/projectManager?action=getOpenProjectMinimal\">Download Minimal Project</a> - Downloads the currently open project as a project archive only containing core project and dashboards.<br>\n" +
                    "Log files will not be downloaded. You can use this project archive to edit dashboards, then upload it once again.<br>\n" +
                    "If you upload it with the same project archive name, it will replace the edited dashboards of that project.");
            sb.append("</td></tr>");
        }
        File projectDirFile = new File(AppPaths.getProjectDir());
        // listFiles returns null when the folder is missing or unreadable, which the check below
        // treats like an empty folder, so the Open Project link only appears when at least one
        // project is present.
        File[] projects = projectDirFile.listFiles(new ProjectDirFilter(this));
        if (projects != null && projects.length > 0) {
            sb.append("<tr><td>");
            sb.append("<h3>Project Open</h3>");
            sb.append("<a href=\"?pageId=project.listProjects&action=listProjects\">Open Project</a> - Select project to open from projects already installed on Tuner Dash.");
            sb.append("</td></tr>");
        }
        sb.append("</table>");
        return sb;
    }

    /**
     * Lists each installed project as a link back to this page with action openProjects; a missing
     * or empty folder yields only the Cancel link.
     */
    private StringBuilder buildProjectList(StringBuilder sb) {
        File projectDirFile = new File(AppPaths.getProjectDir());
        File[] projects = projectDirFile.listFiles(new ProjectDirFilter(this));

        sb.append("<h3>Projects available on Dashboard</h3>");
        sb.append("<table>");
        if(projects != null && projects.length > 0) {
            sb.append("<tr><td>");
            sb.append("Projects:<br>");
            for(File project : projects) {
                // The name is URL-encoded in the query and escaped in the link text, so names with
                // spaces or markup characters survive both contexts.
                sb.append("&nbsp;-&nbsp;<a href=\"?pageId=project&action=openProjects&projectName=" + URLEncoder.encode(project.getName(), StandardCharsets.UTF_8) + "\">" + StringUtil.escapeHtml(project.getName()) + "</a><br>");
            }
            sb.append("</td></tr>");
        }
        sb.append("<tr><td><br>");
        sb.append("<a href=\"?pageId=project\">Cancel</a>");
        sb.append("</td></tr>");
        sb.append("</table>");

        return sb;
    }
}
