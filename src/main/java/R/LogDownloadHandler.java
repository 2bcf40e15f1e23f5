/*
 * Serves log files from a project's DataLogs folder under the workspace directory as downloads.
 * The project is taken from the request or, failing that, from the currently open project.
 * Requested paths are checked with canonical-path containment before the file is opened. Problems
 * are reported as small HTML pages that link back to the referring page.
 */
package R;

import http.HttpResponse;

import server.RequestHandler;

import app.project.Project;

import config.AppPaths;

import util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogDownloadHandler implements RequestHandler {
    public static String downloadAction = "downloadLog";
    public static String projectNameParam = "projectName";
    public static String logFileNameParam = "logFileName";

    @Override
    public String getName() {
        return "Download";
    }

    @Override
    public HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files) {
        // Defaults to empty so the equals check below needs no null test.
        String action = parms.getProperty("action", "");
        String referer = header.getProperty("referer");
        if(referer == null) {
            referer = "/"; // Default to index.html
        }
        if(action.equals(downloadAction)){
            String projectName = parms.getProperty(projectNameParam);
            String logName = parms.getProperty(logFileNameParam);

            if(logName == null){
                return HttpResponses.redirectPageResponse("logName is a required parameter.", referer);
            }

            // When projectName is absent, the open project is used; if neither exists the request
            // is rejected below.
            if(projectName == null && Project.getCurrent() != null) {
                projectName = Project.getCurrent().getName();
            }

            if(projectName == null) {
                return HttpResponses.redirectPageResponse("Project must be opened or projectName defined in the request.", referer);
            }

            File projectsDir = AppPaths.getWorkspaceDir();
            File project = new File(projectsDir, projectName + "/DataLogs");
            File logFile = new File(project, logName);

            // Rejects names that resolve outside their parent. For example, logFileName
            // "../../x.txt" canonicalizes outside DataLogs and gets "Log File not found!" without
            // any file being opened.
            if(!isWithin(projectsDir, project) || !isWithin(project, logFile)) {
                return HttpResponses.redirectPageResponse("Log File not found!", referer);
            }

            try {
                return HttpResponses.fileResponse(logFile);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(LogDownloadHandler.class.getName()).log(Level.SEVERE, "Log File not found.", ex);
                // The path is escaped because redirectPageResponse inserts the message as raw
                // HTML.
                return HttpResponses.redirectPageResponse("Log File not found! Looking for:<br>" + StringUtil.escapeHtml(logFile.getAbsolutePath()), referer);
            }

        }
        // Any action other than downloadLog falls through to a 404.
        return new HttpResponse("404 Not Found", "text/plain", "File Not Found");
    }

    /**
     * True only when file's canonical path begins with baseDir's canonical path plus a separator.
     * The added separator keeps "/ws/projAB" from matching base "/ws/projA". Any IOException
     * during canonicalization counts as outside.
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
