/*
 * Runs one system action on its own thread after a pause, so the HTTP handler can return its
 * redirect before the action takes effect. A caller builds an instance with its
 * SystemActionHandler and then calls runAction, which stores the action string and starts the
 * thread. run sleeps delayMillis and then dispatches on that string to shutdown, exit, restart,
 * exit-to-panel or an immediate update check. Update-check failures are written back to the
 * owner's updateError field.
 */
package R;

import app.UpdateManager;
import app.AppController;
import app.startup.AppInfo;

import config.AppProperties;

import exceptions.AppException;

import util.AppLog;
import util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

class DelayedSystemAction extends Thread{
	int delayMillis = 1000;
	String action = "";
	
        final SystemActionHandler owner;
        
        DelayedSystemAction(SystemActionHandler actionHandler) {
            this.owner = actionHandler;
        }
        
	@Override
	public void run() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			Logger.getLogger(SystemActionHandler.class.getName()).log(Level.SEVERE, null, e);
		}
		
		// An unrecognised action string, including the initial empty one, matches no case, and the
		// thread ends without doing anything.
		switch (action){
			case "shutdown": AppController.getInstance().shutdown(); break;
			case "exitApp": AppController.getInstance().exitApp(); break;
			case "restartApp": gui.RestartManager.getInstance().showMessage(AppInfo.appName + " will now restart.");
			        gui.RestartManager.getInstance().restart(AppController.getInstance().getMainFrame());
				break;
			case "exitToLxPanel": AppController.getInstance().exitToLxPanel(); break;
			case "updateNow":
				UpdateManager updateManager = AppController.getInstance().getUpdateManager();
				AppProperties.getInstance().setString(AppProperties.UPDATE_CHECK_KEY, "0");
				updateManager.setAutoInstall(true);
				try {
                                    updateManager.checkForUpdates();
				} catch (AppException ex) {
                                    AppLog.log("Check for update error: " + ex.getLocalizedMessage());
                                    owner.updateError = StringUtil.replaceAll(ex.getLocalizedMessage(), "\n", "<br>");
				}
				break;
		}
	}

	public void runAction(String action){
		this.action = action;
		start();
	}
}
