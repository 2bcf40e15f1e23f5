/*
 * Serves the system HTTP service, choosing a branch by the action parameter. Shutdown, exit,
 * restart, exit-to-panel and update-now are handed to a new DelayedSystemAction thread and
 * answered at once with a redirect carrying a userMessage query parameter. Starting the panel or a
 * terminal, and checking for updates, run on the request thread. Redirect targets come from the
 * request's success-redirect parameter when it is non-empty, otherwise from defaultPage. The
 * debug-log download returns the file, or a page that links back to the referer.
 */
package R;

import app.UpdateManager;
import app.AppController;

import http.HttpResponse;

import config.AppPaths;
import config.AppProperties;

import exceptions.AppException;

import util.AppLog;
import util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles system actions such as shutdown, exiting, restarting and checking for updates.
 */
public class SystemActionHandler implements server.RequestHandler {

	/**
	 * The five delayed action names must equal the case labels in DelayedSystemAction.run, because
	 * the action string is passed through unchanged.
	 */
	public final String serviceName = "system";
	public final String shutdownAction = "shutdown";
	public final String exitAppAction = "exitApp";
	public final String restartAppAction = "restartApp";
	public final String exitToLxPanelAction = "exitToLxPanel";
	public final String startLxPanelAction = "startLxPanel";
        public final String startTerminalAction = "startTerminal";
	public final String checkForUpdatesAction = "checkForUpdates";
	public final String updateNowAction = "updateNow";
	public final String downloadAppDebugAction = "downloadAppDebug";
	
	@Override
	public String getName(){
		return serviceName;
	}
	
        /**
         * Already contains a query string, so the branches append further parameters with & rather
         * than ?.
         */
        public static String defaultPage = "/index.html?pageId=system";
        
        /**
         * Written by DelayedSystemAction when an update-now check throws, with newlines turned
         * into <br>.
         */
        public String updateError = "";
        
	@Override
	public HttpResponse handle(String uri, String method, Properties headers, Properties parms, Properties files) {
            String action = parms.getProperty("action");
            if (action == null) {
                return unknownActionResponse();
            }

            if (action.equals(shutdownAction)) {
                // runAction starts the thread and returns at once; the action runs about one
                // second later, so the redirect is normally sent before the app goes down.
                DelayedSystemAction da = new DelayedSystemAction(this);
                da.runAction(action);
                return HttpResponses.redirectResponse(defaultPage + "&userMessage=Shutting%20down!");
            }
	
            if (action.equals(exitAppAction)) {
                DelayedSystemAction da = new DelayedSystemAction(this);
                da.runAction(action);
                return HttpResponses.redirectResponse(defaultPage + "&userMessage=Exiting%20Dash%20to%20OS...");
            }
	
            if (action.equals(restartAppAction)) {
                DelayedSystemAction da = new DelayedSystemAction(this);
                da.runAction(action);
                
                // A supplied redirect gets &userMessage appended as is, so it must already contain
                // a query string.
                String successRedirect = parms.getProperty(HttpResponses.successRedirectParam);

                if (successRedirect != null && !successRedirect.isEmpty()) {
                    return HttpResponses.redirectResponse(successRedirect + "&userMessage=Restarting%20Dashboard%20App...");
                } else {
                    return HttpResponses.redirectResponse(defaultPage + "&userMessage=Restarting%20Dashboard%20App...");
                }
            }
        
            if (action.equals(exitToLxPanelAction)) {
                DelayedSystemAction da = new DelayedSystemAction(this);
                da.runAction(action);
                
                return HttpResponses.redirectResponse(defaultPage + "&userMessage=Exiting%20App...");
            }
        
            if (action.equals(startLxPanelAction)) {
                // Runs synchronously and its outcome is not checked, so SUCCESSFUL is shown
                // whenever the call returns.
                AppController.getInstance().startLxPanel();
                String successRedirect = parms.getProperty(HttpResponses.successRedirectParam);
                if (successRedirect != null && !successRedirect.isEmpty()) {
                    return HttpResponses.redirectResponse(successRedirect);
                } else {
                    return HttpResponses.redirectResponse(defaultPage + "&userMessage=SUCCESSFUL");
                }
            }
	
            if (action.equals(startTerminalAction)) {
                AppController.getInstance().startTerminal();
                String successRedirect = parms.getProperty(HttpResponses.successRedirectParam);
                if (successRedirect != null && !successRedirect.isEmpty()) {
                    return HttpResponses.redirectResponse(successRedirect);
                } else {
                    return HttpResponses.redirectResponse(defaultPage + "&userMessage=SUCCESSFUL");
                }
            }
        
            if (action.equals(checkForUpdatesAction)) {
                UpdateManager updateManager = AppController.getInstance().getUpdateManager();
                
                String errorMessage = null;
                
                // DelayedSystemAction makes the same property reset before its update-now check.
                AppProperties.getInstance().setString(AppProperties.UPDATE_CHECK_KEY, "0");
                
                // When no check is running, one is started here and its result decides the
                // message: no update gives "No updates available.", and an AppException gives its
                // message with newlines as <br>.
                if (!updateManager.isCheckRunning()) {
                    try {
                        updateManager.checkForUpdates();
                        if (!updateManager.isUpdateAvailable()) {
                            errorMessage = "No updates available.";
                        }
                    } catch (AppException ex) {
                        AppLog.log("Check for update error: " + ex.getLocalizedMessage());
                        errorMessage = StringUtil.replaceAll(ex.getLocalizedMessage(), "\n", "<br>");
                    }
                } else {
                    // Wait up to 6 seconds for the running update check to finish.
                    long timeout = System.currentTimeMillis() + 6000;
                    // When a check is already running, this branch only waits, leaving
                    // errorMessage null so no message is appended.
                    while (updateManager.isCheckRunning() && System.currentTimeMillis() < timeout) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(SystemActionHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                
                String successRedirect = parms.getProperty(HttpResponses.successRedirectParam);
                if (successRedirect != null && !successRedirect.isEmpty()) {
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        try {
                            // URL-encoding keeps spaces and <br> tags valid in the query, e.g. "No
                            // updates available." becomes No+updates+available.
                            successRedirect += "&userMessage=" + URLEncoder.encode(errorMessage, "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            Logger.getLogger(SystemActionHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    return HttpResponses.redirectResponse(successRedirect);
                } else {
                    // Without a redirect target the caller gets the generic success response, and
                    // any errorMessage is dropped.
                    return HttpResponses.successResponse();
                }
            }
        
            if (action.equals(updateNowAction)) {
                String message = "Starting Update";
                DelayedSystemAction da = new DelayedSystemAction(this);
                // The check runs on the delayed thread, so the reply says "Starting Update" even
                // if the check later fails; such a failure lands in updateError.
                da.runAction(updateNowAction);
                String successRedirect = parms.getProperty(HttpResponses.successRedirectParam);
                if (successRedirect != null && !successRedirect.isEmpty()) {
                    try {
                        successRedirect += "&userMessage=" + URLEncoder.encode(message, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(SystemActionHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return HttpResponses.redirectResponse(successRedirect);
                } else {
                    return HttpResponses.successResponse();
                }
            }

            if (action.equals(downloadAppDebugAction)) {
                // The referer header, or the site root when it is absent, becomes the back link on
                // the not-found page.
                String backRedirect = headers.getProperty("referer");
                if (backRedirect == null) {
                    backRedirect = "/";
                }
                File appDebugLog = AppPaths.getAppDebugFile();
                try {
                    // A null path and a missing file give the same not-found page; the path is
                    // shown only when it is known.
                    if (appDebugLog == null || !appDebugLog.exists()) {
                        return HttpResponses.redirectPageResponse("AppDebug File not found! Looking for:<br>" + (appDebugLog != null ? appDebugLog.getAbsolutePath() : ""), backRedirect);
                    }
                    // fileResponse can still throw FileNotFoundException, e.g. if the file
                    // disappears after the exists check, and the catch below turns that into the
                    // same not-found page.
                    return HttpResponses.fileResponse(appDebugLog);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(LogDownloadHandler.class.getName()).log(Level.SEVERE, "AppDebug File not found.", ex);
                    return HttpResponses.redirectPageResponse("AppDebug File not found! Looking for:<br>" + appDebugLog.getAbsolutePath(), backRedirect);
                }
            }
            return unknownActionResponse();
	}
	
	/**
	 * Help text for missing or unmatched actions, with one action name per line.
	 */
	private HttpResponse unknownActionResponse(){
		return new HttpResponse( "200 OK", "text/plain",
		        "Unknown or invalid action parameter. action parameter required, valid values:\n" +
		        shutdownAction + "\n" +
		        exitAppAction + "\n" 
		        );
	}
}
