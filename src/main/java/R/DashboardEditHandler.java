/*
 * Serves dashboard editing over HTTP: handle reads the action parameter, checks the parameters
 * that action needs, and calls the matching AppContext singleton method. Dash files are replaced
 * from uploads and returned as raw file streams. Every reply, errors included, is sent as 200 OK
 * with a plain-text body such as "SUCCESSFUL", so callers must read the body to tell outcomes
 * apart. The helper methods at the end only build those response objects and hold no state.
 */
package R;

import app.startup.AppContext;

import errors.ControllerException;

import http.HttpResponse;

import server.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardEditHandler implements RequestHandler {
    /**
     * Returned by getName; the other constants are the accepted values of the action request
     * parameter.
     */
    public final String dashboardEditAction = "dashboardEdit";

    public final String replaceDashAction = "replaceDash";
    //returns the dash file for a passed in index.
    public final String getDashFileAction = "getDashFile";
    public final String getDashCountAction = "getDashCount";

    public final String moveUpAction = "moveUp";
    public final String moveDownAction = "moveDown";
    public final String moveLeftAction = "moveLeft";
    public final String moveRightAction = "moveRight";

    public final String moveToDashIndexAction = "moveToDashIndex";


    @Override
    public String getName() {
        return dashboardEditAction;
    }

    @Override
    public HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files) {
        // A missing or empty action goes straight to the unknown-action text instead of falling
        // through every comparison.
        String action = parms.getProperty("action");
        if(action == null || action.isEmpty()){
            return unknownActionResponse();
        }
        if(action.equals(replaceDashAction)){
            // The files table maps the upload field name to a local file path, which is then
            // wrapped in a File below.
            if((files.getProperty("dashFile") == null)) {
                return missingParamResponse("dashFile");
            }
            if((parms.get("index") == null)) {
                return missingParamResponse("index");
            }
            File dashFile = new File(files.getProperty("dashFile"));
            // A non-numeric index makes parseInt throw NumberFormatException, which this method
            // does not catch.
            int index = Integer.parseInt(parms.getProperty("index"));
            try {
                // A ControllerException from the replace is logged and its message is returned as
                // a 200 text body, not as an error status.
                AppContext.getInstance().replaceDash(dashFile, index);
                return successResponse();
            } catch (ControllerException ex) {
                Logger.getLogger(DashboardEditHandler.class.getName()).log(Level.SEVERE, null, ex);
                return textResponse(ex.getLocalizedMessage());
            }
        } else if(action.equals(getDashFileAction)){
            if(parms.getProperty("index") == null){
                return textResponse("index is required");
            }
            int index = Integer.parseInt(parms.getProperty("index"));
            // The file is opened only inside fileResponse, so a missing dash file surfaces there
            // as FileNotFoundException.
            File dashFile = AppContext.getInstance().getDashFile(index);
            try {
                return fileResponse(dashFile);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(DashboardEditHandler.class.getName()).log(Level.SEVERE, null, ex);
                return textResponse(ex.getLocalizedMessage());
            }
        }else if(action.equals(getDashCountAction)){
            // The count is turned into text by string concatenation, for example 3 becomes "3".
            return textResponse(AppContext.getInstance().getDashCount() + "");
        }else if(action.equals(moveLeftAction)) {
            // Move actions take no parameters and report SUCCESSFUL as soon as the AppContext call
            // returns.
            AppContext.getInstance().moveLeft();
            return successResponse();
        }else if(action.equals(moveRightAction)) {
            AppContext.getInstance().moveRight();
            return successResponse();
        }else if(action.equals(moveUpAction)) {
            AppContext.getInstance().moveUp();
            return successResponse();
        }else if(action.equals(moveDownAction)) {
            AppContext.getInstance().moveDown();
            return successResponse();
        }else if(action.equals(moveToDashIndexAction)) {
            if(parms.getProperty("index") == null){
                //We need an index
                return textResponse("index is required");
            }
            // Same parsing rule as the other index actions: the value must be a plain integer
            // string.
            int index = Integer.parseInt(parms.getProperty("index"));
            AppContext.getInstance().moveToDashIndex(index);
            return successResponse();
        }
        return unknownActionResponse();

    }

    private HttpResponse unknownActionResponse(){
        StringBuilder unknownAction = new StringBuilder("Unknown or invalid action parameter. action parameter required, valid values:\n");
        unknownAction.append(replaceDashAction + "\n");
        unknownAction.append(getDashFileAction + "\n");
        unknownAction.append(getDashCountAction + "\n");
        unknownAction.append(moveLeftAction + "\n");
        unknownAction.append(moveRightAction + "\n");
        unknownAction.append(moveToDashIndexAction + "\n");

        // Sent with status 200 like every other reply from this handler.
        return new HttpResponse("200 OK", "text/plain", unknownAction.toString());
    }

    private HttpResponse missingParamResponse(String missingParam){
        String message = missingParam + " is required!";
        return new HttpResponse("200 OK", "text/plain", message);
    }

    private HttpResponse textResponse(String message){
        return new HttpResponse("200 OK", "text/plain", message);
    }

    private HttpResponse successResponse() {
        return new HttpResponse("200 OK", "text/plain", "SUCCESSFUL");
    }

    /**
     * Streams a file as an octet-stream download, setting Content-Length, an ETag and a
     * Content-Disposition filename; the open FileInputStream is handed to the HttpResponse.
     */
    private HttpResponse fileResponse(File file) throws FileNotFoundException {
        // The size is read before the stream is opened, and the same value goes into
        // Content-Length.
        long fileSize = file.length();
        // ETag derived from path, modification time and size.
        String ETag = Integer.toHexString( ( file.getAbsolutePath() + file.lastModified() +""+ file.length()).hashCode() );
        HttpResponse response = new HttpResponse("200 OK", "application/octet-stream", new FileInputStream(file));
        response.addHeader("Content-Length", "" + fileSize);
        response.addHeader("ETag", ETag);
        response.addHeader("Content-Disposition", "filename=\"" + file.getName() + "\"");
        return response;
    }
}
