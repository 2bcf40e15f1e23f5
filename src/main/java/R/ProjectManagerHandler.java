/*
 * Handles project actions: it exports the open project as an archive (full or minimal), switches
 * the open project, and imports an uploaded archive as a new project. Exports pass through
 * ProjectFileFilter and ArchiveUtil and stream the result with HttpResponses.fileResponse. Imports
 * check the target path, create the standard subfolders, extract the archive, load the project
 * through AppContext and always delete the uploaded archive. Every instance registers an
 * ArchiveProgressListener as an upload listener on the shared server, so uploads report progress
 * through ProgressMonitor.
 */
package R;

import app.startup.AppContext;

import http.HttpResponse;

import app.config.Defaults;
import server.RequestHandler;

import app.project.Project;

import progress.ProgressMonitor;

import util.ArchiveUtil;
import util.ProgressCallback;
import util.StringUtil;

import config.AppPaths;
import config.AppProperties;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

/**
 * Project management action handler.
 */
public class ProjectManagerHandler implements RequestHandler {

    public final String handlerName = "projectManager";
    public final String getOpenProjectMinimalAction = "getOpenProjectMinimal";
    public final String getOpenProjectAction = "getOpenProject";
    public final String loadProjectAction = "loadProject";
    public final String uploadAndOpenProjectAction = "uploadAndOpenProject";
    public final String editProjectAction = "editProject";
    public final String editCommSettingsAction = "editCommSettings";
    public final String getCommSettingsAction = "getCommSettings";
    ProgressCallback uploadListener;

    public ProjectManagerHandler() {
        // Registered on the shared server at construction, so creating a second handler adds a
        // second listener.
        uploadListener = new ArchiveProgressListener(this, "Recieving File Upload");
        Defaults.getServer().addUploadListener(uploadListener);
    }
    
    /**
     * Built in a field initializer, which runs before the constructor body, from constant strings,
     * so the text is complete before handle can run.
     */
    String unknownActionMessage = "Unknown or invalid action parameter. action parameter required, valid values:\n" +
                getOpenProjectMinimalAction + "\n" + getOpenProjectAction + "\n" + loadProjectAction + "\n" + uploadAndOpenProjectAction + "\n" +
            editProjectAction + "\n" + editCommSettingsAction + "\n" + getCommSettingsAction + "\n" ;

    @Override
    public String getName() {
        return handlerName;
    }

    @Override
    public HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files) {
        String action = parms.getProperty("action");

        if(action == null || action.isEmpty()){
			return HttpResponses.plainTextResponse(unknownActionMessage);
        }

        if(action.equals(getOpenProjectAction)) {
            return exportOpenProject(false);
        } else if(action.equals(getOpenProjectMinimalAction)) {
            return exportOpenProject(true);
        } else if(action.equals(loadProjectAction)) {

            //Handle Request to switch the open project
			String projectName = parms.getProperty("projectName");
			if(projectName == null) {
                return HttpResponses.requiredParamResponse("projectName");
            }

            // Projects to load are resolved under AppPaths.getProjectsDir, while imports below
            // resolve under AppPaths.getWorkspaceDir.
            File workspace = AppPaths.getProjectsDir();
            File project = new File(workspace, projectName);
            // A name that escapes the folder, such as "../other", and a project that does not
            // exist get the same not-found text.
            if(!isWithin(workspace, project) || !project.exists()) {
                return HttpResponses.textResponse("Project " + projectName + " not found! Full Path:\n" + project.getAbsolutePath());
            }

            // The current project location is passed along with the new project's absolute path.
            AppContext.getInstance().loadProject(AppContext.getInstance().getProjectLocation(), project.getAbsolutePath());

            String redirectUrl = parms.getProperty(HttpResponses.successRedirectParam);
            if(redirectUrl != null && !redirectUrl.isEmpty()){
                return HttpResponses.redirectResponse(redirectUrl);
            }
            return HttpResponses.successResponse();
        } else if(action.equals(uploadAndOpenProjectAction)) {
            // Receives an uploaded project archive and opens it.
            if((files.getProperty("projectFile") == null)) {
                //A redirect parameter is only necessary if the UI requires one.
                String redirect = parms.getProperty(HttpResponses.successRedirectParam);
                if(redirect != null && !redirect.isEmpty()){
                    // The message is appended with "&", so the redirect value is expected to
                    // already contain a query string.
                    return HttpResponses.redirectResponse(redirect + "&userMessage=projectFile%20is%20required!");
                } else {
                    return HttpResponses.requiredParamResponse("projectFile");
                }
            }
            File projectFile = new File(files.getProperty("projectFile"));
            //Get the base name from the projectFile query parameter, else from the uploaded file name.
            String archiveName;
            String projectFileParam = parms.getProperty("projectFile");
            if(projectFileParam != null && !projectFileParam.isEmpty()) {
                // Strips "." plus the project extension, so for example a projectFile value of
                // "myCar." plus that extension gives "myCar".
                archiveName = StringUtil.replaceAll(projectFileParam, "." + AppProperties.PROJECT_EXTENSION, "");
            } else {
                //Fall through to archiveName from file location.
                archiveName = StringUtil.replaceAll(projectFile.getName(), "." + AppProperties.PROJECT_EXTENSION, "");
            }
            // Removes one trailing dot left when the extension was present without the dot form,
            // for example "myCar." becomes "myCar".
            if(archiveName.endsWith(".")){
                archiveName = archiveName.substring(0,archiveName.length() - 1);
            }

            // An explicit projectName parameter overrides the name derived from the archive.
            return importProjectArchive(projectFile,
                    parms.getProperty("projectName", archiveName),
                    parms.getProperty(HttpResponses.successRedirectParam));
        }

		return HttpResponses.plainTextResponse(unknownActionMessage);
    }

    /**
     * Rejects names that resolve outside the workspace and deletes the upload at once. Otherwise
     * it creates the project subfolders, extracts the archive with progress reporting and loads
     * the project. The upload is deleted in the finally block whatever the outcome, and success
     * gives a redirect or SUCCESSFUL.
     */
    private HttpResponse importProjectArchive(File archive, String archiveName, String successRedirect) {
        File projectsDir = AppPaths.getWorkspaceDir();
        File project = new File(projectsDir, archiveName);
        if(!isWithin(projectsDir, project)) {
            archive.delete();
            return HttpResponses.textResponse("Error! Invalid project name.");
        }

        //Create the I, J and K directories by making and deleting a dummy entry in each.

        File dummyFile = new File(project + File.separator + Project.LOG_DIR_NAME, "dummy");
        // mkdirs makes "dummy" itself a directory along with its parents; deleting it leaves only
        // the parent folder in place.
        dummyFile.mkdirs();
        dummyFile.delete();

        dummyFile = new File(project + File.separator + Project.DASHBOARD_DIR_NAME, "dummy");
        dummyFile.mkdirs();
        dummyFile.delete();

        dummyFile = new File(project + File.separator + Project.CONFIG_DIR_NAME, "dummy");
        dummyFile.mkdirs();
        dummyFile.delete();

        try {

			ArchiveUtil.extractArchive(archive, project, null, new ArchiveProgressListener(this, "Extracting Project Archive"));

            AppContext.getInstance().loadProject(AppContext.getInstance().getProjectLocation(), project.getAbsolutePath());

        } catch(ZipException ze) {
            ze.printStackTrace();
            return HttpResponses.textResponse("Error! Not a valid Project file.");
        } catch (Exception ex) {
            Logger.getLogger(ProgressMonitor.class.getName()).log(Level.SEVERE, null, ex);
            //We will send the message through the success redirect property
            String userMessage = "Archive import Failed! No valid project archive file. ";
            if(successRedirect != null && !successRedirect.isEmpty()){
                // The failure message is URL-encoded and appended with "&", as in the missing-file
                // case.
                return HttpResponses.redirectResponse(successRedirect + "&userMessage="+ URLEncoder.encode(userMessage));
            }
            return HttpResponses.textResponse(userMessage);
        } finally {
            try {
                // Runs after a success and after either catch returns, so the upload never
                // outlives the request; any exception from the delete is ignored.
                archive.delete();
            } catch( Exception e){}
        }

        if(successRedirect != null && !successRedirect.isEmpty()){
            return HttpResponses.redirectResponse(successRedirect);
        }

        return HttpResponses.successResponse();
    }

    /**
     * Zips the open project's folder into the export directory as projectName plus the project
     * extension and streams the result back. minimalOnly selects the reduced file set in
     * ProjectFileFilter.
     */
    private HttpResponse exportOpenProject(boolean minimalOnly) {
        if(Project.getCurrent() == null){
            return HttpResponses.plainTextResponse("No Project Opened!");
        }

        Project openProject = Project.getCurrent();
        File projectFile = new File(openProject.getFilePath());
        File projectArchive = new File(AppPaths.getExportDir(), projectFile.getName() + "." + AppProperties.PROJECT_EXTENSION);
        // An archive left from an earlier export is deleted first, and deleteOnExit asks the JVM
        // to remove the new one at exit.
        if (projectArchive.exists()) {
            projectArchive.delete();
        }
        projectArchive.deleteOnExit();

        ProjectFileFilter zipFileNameFilter = new ProjectFileFilter(this, minimalOnly);
        ProgressCallback exportListener = new ArchiveProgressListener(this, "Creating Project Archive");

        try {
            // The file returned by createArchive, not projectArchive, is what gets streamed.
            File archiveToReturn = ArchiveUtil.createArchive(projectFile, projectArchive, zipFileNameFilter, exportListener);
            return HttpResponses.fileResponse(archiveToReturn);
        } catch (IOException ex) {
            Logger.getLogger(ProjectManagerHandler.class.getName()).log(Level.SEVERE, null, ex);
            return HttpResponses.plainTextResponse(ex.getLocalizedMessage());
        }
    }

    /**
     * Same canonical containment test as in the log handlers: a trailing separator is appended to
     * the base, and an IOException counts as outside.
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
