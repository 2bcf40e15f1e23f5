/*
 * Answers HTTP requests on the screenInfo service by branching on the action parameter: screen
 * size and count, the main frame's current column and row index, and screenshots of the main
 * frame. Both screenshot actions go through captureScreen, which writes screenshot.png into the
 * web server root. One action streams that file back; the other returns an HTML page whose img tag
 * names the file. Every reply uses status 200, including failures and unknown actions.
 */
package R;

import app.AppController;

import http.HttpResponse;

import gui.OverlayManager;

import com.efiAnalytics.ui.ScreenCapture;
import com.efiAnalytics.ui.ScreenUtils;

import exceptions.AppException;

import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The screenInfo service handles actions for getting information on the configured screens on the device.
 * It also provides actions to take screen shots of the application as seen on the users device.
 */
public class ScreenInfoHandler implements server.RequestHandler {

    /**
     * Each action constant is compared with the request's action parameter using equals, so
     * matching is case-sensitive.
     */
    public final String serviceName = "screenInfo";
    public final String screenResolutionAction = "getScreenResolution";
    public final String screenCountAction = "getScreenCount";
    public final String screenShotAction = "getScreenShot";
    public final String displayScreenShotAction = "displayScreenShot";
    public final String currentColumnIndexAction = "getCurrentColumnIndex";
    public final String currentRowIndexAction = "getCurrentRowIndex";
    
    @Override
    public String getName(){
            return serviceName;
    }
    
    @Override
    public HttpResponse handle(String uri, String method, Properties headers, Properties parms, Properties files) {
        String action = parms.getProperty("action");
        // A missing action parameter gets the same help text as an unrecognised one.
        if (action == null) {
            return unknownActionResponse();
        }
        
        if (action.equals(screenResolutionAction)) {
            // Screen 0 is used when screenIndex is absent; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which this method does not catch.
            int screenIndex = 0;
            if (parms.get("screenIndex") != null){
                screenIndex = Integer.parseInt(parms.get("screenIndex").toString());
            }
            Rectangle r = ScreenUtils.getScreenBounds(screenIndex);
        	// Width and height are joined with an x, e.g. a 1920 by 1080 screen gives "1920x1080".
        	return new HttpResponse( "200 OK", "text/plain", r.width + "x" + r.height);
        }
        
        if (action.equals(screenCountAction)) {
            return new HttpResponse( "200 OK", "text/plain", ScreenUtils.getScreenCount() + "");
        }
        
        if (action.equals(screenShotAction)) {
            File f = captureScreen();
            if (f == null) {
                return new HttpResponse( "200 OK", "text/plain", "Failed to save screenshot image" );
            }
            try {
                // The open stream is handed to the response, and this method does not close it.
                return new HttpResponse( "200 OK", "image/png", new FileInputStream(f) );
            } catch (FileNotFoundException ex) {
                return new HttpResponse( "200 OK", "text/plain", "Failed to save screenshot image" );
            }
        }
        
        if (action.equals(displayScreenShotAction)) {
            File f = captureScreen();
            if (f == null) {
                return new HttpResponse( "200 OK", "text/plain", "Failed to save screenshot image" );
            }
            
            // The src is only the file name, relative to the page URL; captureScreen always writes
            // to the same file, so each capture replaces the previous one.
            String html = "<html><body><img src=\"" + f.getName() + "\"></body></html>";
            return new HttpResponse( "200 OK", "text/html", html );
            
        }
        
        if (action.equals(currentColumnIndexAction)) {
            int currentDisplayColumnIndex = AppController.getInstance().getMainFrame().getCurrentColumnIndex();
            
            return new HttpResponse( "200 OK", "text/plain", currentDisplayColumnIndex + "");
            
        }
        
        if (action.equals(currentRowIndexAction)) {
            int currentDisplayRowindex = AppController.getInstance().getMainFrame().getCurrentRowIndex();
            
            return new HttpResponse( "200 OK", "text/plain", currentDisplayRowindex + "");
            
        }
        
        return unknownActionResponse();
    }
    
    /**
     * Captures the whole main frame at its current width and height into screenshot.png under the
     * web root, returning that file, or null when saveImage throws AppException.
     */
    private File captureScreen(){
        // Wait while the main frame is busy and the overlay still holds components.
        while ( AppController.getInstance().getMainFrame().isBusy() && OverlayManager.getInstance().getOverlayPane().getComponentCount() > 0){
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Logger.getLogger(ScreenInfoHandler.class.getName()).log(Level.INFO, "Blah", ex);
            }
        }
        
        File f = new File( server.WebServer.getInstance().getWebRoot(), "screenshot.png");
        ScreenCapture sc = new ScreenCapture();
        Container c = AppController.getInstance().getMainFrame();
        try {
            sc.saveImage(c, f, c.getWidth(), c.getHeight());
        } catch (AppException ex) {
            Logger.getLogger(AppController.class.getName()).log(Level.WARNING, "Failed to save screen shot", ex);
            return null;
        }
        return f;
    }
    
	/**
	 * Help text returned for missing or unmatched actions, with one action name per line.
	 */
	private HttpResponse unknownActionResponse(){
		return new HttpResponse( "200 OK", "text/plain",
		        "Unknown or invalid action parameter. action parameter required, valid values:\n" +
		        screenResolutionAction  + "\n" +
		        screenCountAction + "\n" 
		        );
	}
	
}
