/*
 * Renders the preferences form and, when the request's action is save, first writes each submitted
 * choice and the vehicle name into the shared AppInfo settings. The save branch runs before the
 * template is filled, so the page always shows the values just written. It then persists
 * everything through AppProperties and reports either success or the escaped error in the user
 * message. Changing the RTC choice also runs a timedatectl command that toggles NTP, and changing
 * the offline-message choice refreshes the display manager.
 */
package app.netconfig;

import app.startup.AppContext;
import app.startup.AppInfo;

import errors.ControllerException;

import config.AppProperties;

import util.AppLog;
import util.CommandLine;
import util.StringUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreferencesPage implements Page {

    @Override
    public String getId() {
        return "preferences";
    }

    @Override
    public String getTitle() {
        return "Preferences";
    }

    @Override
    public String render(String pageId, Properties httpRequestParams, boolean connected) throws IOException {
        // A missing action defaults to empty text, so only an explicit save writes settings; any
        // other request just displays the current values.
        String action = httpRequestParams.getProperty("action", "");
        // The incoming message is escaped before it is echoed back into the page.
        String userMessage = StringUtil.escapeHtml(httpRequestParams.getProperty("userMessage", ""));
        String rContent = TemplateLoader.readTemplate("preferences.html");

        if(action.equals("save")) {
            String useRTC = httpRequestParams.getProperty("useMS3RTC", "");
            if(useRTC != null) {
                AppInfo appInfo = AppInfo.getInstance();
                boolean rtcSelCurrent = appInfo.getBoolean(AppInfo.rtcKey, AppInfo.rtcDefault);
                // Browsers submit a checkbox only when it is ticked, so an unticked box arrives as
                // the empty default and reads as false here.
                boolean rtcSelNew = useRTC.contentEquals("useMS3RTC");
                // The stored value and NTP are touched only when the choice differs, so saving
                // unchanged preferences doesn't rerun the command.
                if(rtcSelCurrent != rtcSelNew) {
                    AppInfo.getInstance().setValue(AppInfo.rtcKey, Boolean.toString(rtcSelNew));
                    // Selecting useMS3RTC turns NTP time sync off; clearing it turns NTP sync back
                    // on.
                    if(useRTC.contentEquals("useMS3RTC")) {
                        CommandLine cmd = CommandLine.parse("timedatectl set-ntp false");
                        AppLog.execute(cmd);
                    } else {
                        CommandLine cmd = CommandLine.parse("timedatectl set-ntp true");
                        AppLog.execute(cmd);
                    }
                }
            }

            String showNavButtons = httpRequestParams.getProperty("showNavButtons", "");
            if(showNavButtons != null) {
                boolean showNavButtonsSelected = showNavButtons.equals("showNavButtons");
                AppInfo.getInstance().setValue(AppInfo.navButtonsKey, Boolean.toString(showNavButtonsSelected));
            }

            String displayOffline = httpRequestParams.getProperty("displayOffline", "");
            if(displayOffline != null) {
                // The old value is read before the write so a change can be detected, e.g. stored
                // false with the box ticked gives prefChanged true and triggers the refresh below.
                boolean prefChanged = AppInfo.getInstance().getBoolean(AppInfo.offlineKey, AppInfo.offlineDefault) != displayOffline.equals("displayOffline");
                AppInfo.getInstance().setValue(AppInfo.offlineKey, Boolean.toString(displayOffline.equals("displayOffline")));
                if(prefChanged) {
                    AppContext.getInstance().getDisplayManager().refresh();
                }
            }

            String vehicleName = httpRequestParams.getProperty("vehicleName", "");
            // Empty text is skipped, so this form can change the stored vehicle name but never
            // clear it.
            if(vehicleName != null && ! vehicleName.isEmpty()) {
                AppInfo.getInstance().setValue(AppInfo.vehicleNameKey, vehicleName);
            }

            String projectCaching = httpRequestParams.getProperty("projectCaching", "");
            if(projectCaching != null) {
                AppInfo.getInstance().setValue(AppInfo.projectCachingKey, Boolean.toString(projectCaching.equals("projectCaching")));
            }
            // The values above are only persisted here; if saving fails they are not rolled back,
            // and the escaped error replaces the success line.
            try {
                AppProperties.getInstance().save();
                userMessage += "Preferences Updated<br>";
            } catch (ControllerException e) {
                Logger.getLogger(PreferencesPage.class.getName()).log(Level.SEVERE, "Failed to save AppProperties..", e);
                userMessage += StringUtil.escapeHtml(e.getLocalizedMessage()) + "<br>";
            }
        }

        //Populate Content
        if(AppInfo.getInstance().getBoolean(AppInfo.rtcKey, AppInfo.rtcDefault)) {
            // Each checkbox placeholder gets either "checked" or empty text from the stored
            // setting, so the form mirrors what is stored after any save.
            rContent = StringUtil.replaceVariable(rContent, "$rtcChecked", "checked");
        } else {
            rContent = StringUtil.replaceVariable(rContent, "$rtcChecked", "");
        }

        if(AppInfo.getInstance().getBoolean(AppInfo.navButtonsKey, AppInfo.navButtonsDefault)) {
            rContent = StringUtil.replaceVariable(rContent, "$showNavChecked", "checked");
        } else {
            rContent = StringUtil.replaceVariable(rContent, "$showNavChecked", "");
        }

        if(AppInfo.getInstance().getBoolean(AppInfo.offlineKey, AppInfo.offlineDefault)) {
            rContent = StringUtil.replaceVariable(rContent, "$offlineMsgChecked", "checked");
        } else {
            rContent = StringUtil.replaceVariable(rContent, "$offlineMsgChecked", "");
        }
        
        // The vehicle name is escaped because it originates from form input.
        rContent = StringUtil.replaceVariable(rContent, "$vehicleName", StringUtil.escapeHtml(AppInfo.getInstance().getProperty(AppInfo.vehicleNameKey, "")));

        if(AppInfo.getInstance().getBoolean(AppInfo.projectCachingKey, AppInfo.projectCachingDefault)) {
            rContent = StringUtil.replaceVariable(rContent, "$projectCachingChecked", "checked");
        } else {
            rContent = StringUtil.replaceVariable(rContent, "$projectCachingChecked", "");
        }
        //Set User Message
        rContent = StringUtil.replaceVariable(rContent, "$UserMessage", userMessage);

        return rContent;
	}
}
