/*
 * Handles the log-file endpoint that ServerLauncher advertises: it can download, list and delete
 * files in a project's log folder and report folder usage as JSON. Each action resolves a project
 * name from the request or from the open project, builds paths under the workspace directory and
 * checks canonical containment before using them. List and directory-info results are returned as
 * plain text, either JSON or a message starting with "Error:". Download failures return HTML pages
 * with a link back to the referer.
 */
package R;

import http.HttpResponse;

import server.RequestHandler;

import app.project.Project;

import com.efiAnalytics.fileIo.json.JsonObjectPersistor;
import com.efiAnalytics.remotefileaccess.DirectoryFiles;
import com.efiAnalytics.remotefileaccess.GenericDirectoryIdentifier;
import com.efiAnalytics.remotefileaccess.RemoteFileDescriptor;
import com.efiAnalytics.remotefileaccess.http.HttpDirectoryInfo;

import config.AppPaths;

import util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of this class is to list, download and delete log files.
 */
public class LogFileActionsHandler implements RequestHandler {
    public static String listLogsAction = "listLogs";
    public static String deleteLogAction = "deleteLog";
    public static String downloadLogAction = "downloadLog";
    public static String getDirectoryInfoAction = "getDirectoryInfo";

	@Override
    public String getName() {
        return "LogFileActions";
    }

    @Override
    public HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files) {
        // Unlike LogDownloadHandler, a missing action yields the unknown-action text instead of a
        // 404.
        String action = parms.getProperty("action");
        String referer = header.getProperty("referer");
        if (referer == null) {
            referer = "/"; // Default to index.html
        }
        if (action == null || action.isEmpty()) {
            return unknownActionResponse();
        }
		// This branch returns on every path, so the else-if chain below only sees the other
		// actions; it uses the same parameters and checks as LogDownloadHandler.
		if(action.equals(downloadLogAction)){
			String projectName = parms.getProperty(LogDownloadHandler.projectNameParam);
			String logName = parms.getProperty(LogDownloadHandler.logFileNameParam);

			if(logName == null){
				return HttpResponses.redirectPageResponse("Error: logName is a required parameter.", referer);
			}

			if(projectName == null && Project.getCurrent() != null) {
				projectName = Project.getCurrent().getName();
			}

			if(projectName == null) {
				return HttpResponses.redirectPageResponse("Error: Project must be opened or projectName defined in the request.", referer);
			}

			File projectsDir = AppPaths.getWorkspaceDir();
			File project = new File(projectsDir, projectName + "/DataLogs");
			File logFile = new File(project, logName);

			if(!isWithin(projectsDir, project) || !isWithin(project, logFile)) {
				return HttpResponses.redirectPageResponse("Error: Log File not found!", referer);
			}

			try {
				return HttpResponses.fileResponse(logFile);
			} catch (FileNotFoundException ex) {
				// Failures here are logged under LogDownloadHandler's logger name.
				Logger.getLogger(LogDownloadHandler.class.getName()).log(Level.SEVERE, "Log File not found.", ex);
				return HttpResponses.redirectPageResponse("Error: Log File not found! Looking for:<br>" + StringUtil.escapeHtml(logFile.getAbsolutePath()), referer);
			}
		}

        if (action.equals(listLogsAction)) {
            // Reads the raw "projectName" parameter; listProjectFilesJson handles a missing or
            // empty value.
            return HttpResponses.plainTextResponse(listProjectFilesJson(parms.getProperty("projectName")));
        } else if (action.equals(deleteLogAction)) {

			String projectName = parms.getProperty(LogDownloadHandler.projectNameParam);
			String logName = parms.getProperty(LogDownloadHandler.logFileNameParam);

			if(logName == null){
				return HttpResponses.redirectPageResponse("Error: logName is a required parameter.", referer);
			}

			if(projectName == null && Project.getCurrent() != null) {
				projectName = Project.getCurrent().getName();
			}

			if(projectName == null) {
				return HttpResponses.redirectPageResponse("Error: Project must be opened or projectName defined in the request.", referer);
			}

			File projectsDir = AppPaths.getWorkspaceDir();
			File project = new File(projectsDir, projectName + "/DataLogs");
			File logFile = new File(project, logName);

			// Containment is checked before existence, so an escaping name gets the same "File not
			// found" text as a missing file.
			if(!isWithin(projectsDir, project) || !isWithin(project, logFile)) {
				return HttpResponses.textResponse("Error: File not found: " + logName);
			}

			if (logFile.exists()) {
				// delete returns false instead of throwing, so a failed delete is reported with
				// the absolute path.
				if (logFile.delete()) {
					return HttpResponses.successResponse();
				} else {
					return HttpResponses.textResponse("Error: Unable to delete log file: " + logFile.getAbsolutePath());
				}
			} else {
				return HttpResponses.textResponse("Error: File not found: " + logFile.getAbsolutePath());
			}
        } else if(action.equals(getDirectoryInfoAction)) {
            return HttpResponses.plainTextResponse(getDirectoryInfoJson(parms.getProperty(LogDownloadHandler.projectNameParam)));
        }
        return unknownActionResponse();
    }

    /**
     * 
     * @param projectName Name of project we want the files for.
     * @return RemoteFileDescriptor array in Json format of the contents of the passed in workspace folder.
     */
    private String listProjectFilesJson(String projectName) {
        // A null or empty name falls back to the open project; with neither, an error string is
        // returned in place of JSON.
        if(projectName == null || projectName.isEmpty()) {
            if(Project.getCurrent() == null){
                return "Error: projectName attribute must be used if no project is open";
            } else {
                projectName = Project.getCurrent().getName();
            }
        }

        File projectsDir = AppPaths.getWorkspaceDir();
        // Unlike the download and delete branches, this path uses Project.LOG_DIR_NAME for the
        // folder name.
        File logDir = new File(projectsDir, projectName + "/" + Project.LOG_DIR_NAME);
        
        DirectoryFiles fileList = new DirectoryFiles();
        GenericDirectoryIdentifier logLocation = new GenericDirectoryIdentifier();
        logLocation.setDirectoryId(projectName);

		HttpDirectoryInfo dirInfo = new HttpDirectoryInfo();

        // Existence is checked before containment, so a missing directory reports its absolute
        // path while an existing directory outside the workspace reports only the project name.
        if(logDir.exists()){
			if(!isWithin(projectsDir, logDir)) {
				return "Error: Directory not found: " + projectName;
			}
			// Only entries accepted by LogFileListFilter are described and counted.
			File[] logFiles = logDir.listFiles(new LogFileListFilter(this));
            List<RemoteFileDescriptor> fileDescriptors = new ArrayList<RemoteFileDescriptor>();
			long totalBytes = 0;
            for(File logFile : logFiles){
                RemoteFileDescriptor fd = new RemoteFileDescriptor();
                fd.setName(logFile.getName());
                fd.setLastModified(logFile.lastModified());
                fd.setSize(logFile.length());
                fd.setDirectory(logLocation);
                fileDescriptors.add(fd);
				// Sums file lengths as a long; for example, files of 1,000 and 2,500 bytes give
				// usedBytes 3,500.
				totalBytes += logFile.length();
            }
			dirInfo.setUsedBytes(totalBytes);
			dirInfo.setFileCount(logFiles.length);
			// totalBytes is set from the volume's usable space, not from the folder's contents.
			dirInfo.setTotalBytes(logDir.getUsableSpace());
			
			fileList.setDirectoryInformation(dirInfo);
            fileList.setFiles(fileDescriptors);
			// Only the descriptor array is serialized; the directory information attached to
			// fileList does not appear in the returned JSON.
			return JsonObjectPersistor.writeObject(fileList.getFiles().toArray(new RemoteFileDescriptor[0]), RemoteFileDescriptor[].class);
        } else {
            return "Error: Directory not found: " + logDir.getAbsolutePath();
        }

    }

	/**
	 * 
     * @param projectName Name of project we want the files info for.
     * @return HttpDirectoryInfo in Json format for the passed in workspace folder.
     */
    private String getDirectoryInfoJson(String projectName) {
        // Same project-name fallback and error text as listProjectFilesJson.
        if(projectName == null || projectName.isEmpty()) {
            if(Project.getCurrent() == null){
                return "Error: projectName attribute must be used if no project is open";
            } else {
                projectName = Project.getCurrent().getName();
            }
        }

        File projectsDir = AppPaths.getWorkspaceDir();
        File logDir = new File(projectsDir, projectName + "/" + Project.LOG_DIR_NAME);
		
		HttpDirectoryInfo dirInfo = new HttpDirectoryInfo();

        if(logDir.exists()){
            
			if(!isWithin(projectsDir, logDir)) {
				return "Error: Directory not found: " + projectName;
			}
			// Uses the same filter and byte summing as the listing, so fileCount and usedBytes
			// agree with the files that listLogs returns.
			File[] logFiles = logDir.listFiles(new LogFileListFilter(this));
			long totalBytes = 0;
            for(File logFile : logFiles){
				totalBytes += logFile.length();
            }
			dirInfo.setUsedBytes(totalBytes);
			dirInfo.setFileCount(logFiles.length);
			dirInfo.setTotalBytes(logDir.getUsableSpace());
			
			return JsonObjectPersistor.writeObject(dirInfo, HttpDirectoryInfo.class);
        } else {
            return "Error: Directory not found: " + logDir.getAbsolutePath();
        }

    }

    /**
     * Canonical-path containment with a trailing separator, so sibling names sharing a prefix are
     * rejected; an IOException counts as outside.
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

    private HttpResponse unknownActionResponse() {
        // Lists three of the action names; the reply uses status 200 like the other errors from
        // this handler.
        String unknownAction = "Error: Unknown or invalid action parameter. action parameter required, valid values: \n" +
            listLogsAction + "\n " + deleteLogAction + "\n " + downloadLogAction + "\n " ;
        return new HttpResponse("200 OK", "text/plain", unknownAction);
    }
}
