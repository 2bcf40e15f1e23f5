/*
 * Renders and processes the web page that chooses the active device's communication driver, its
 * connection interface and that interface's settings. render reads the action parameter and
 * applies any update to the active device from ConfigManager and to the current Project. It then
 * fills the placeholders of the commsSettings.html template with HTML from the three build
 * helpers. Each helper emits a form or link whose action points back to this page, so one view and
 * the following submit form a two-step edit cycle. After a settings change, saveSettings persists
 * everything through the driver, InterfaceRegistry, ControllerConfigStore and, for file-backed
 * interfaces, the project file, then starts the driver again.
 */
package app.netconfig;

import comm.CommDriver;
import app.core.ConfigManager;
import app.core.Device;
import app.core.SaveException;

import app.project.Project;

import util.StringUtil;

import comm.CommDriverRegistry;

import comm.XcpDriver;
import comm.InterfaceRegistry;

import config.AppPaths;

import app.i18n.Translator;

import comm.DriverInfo;
import comm.DriverLifecycle;
import comm.DriverManager;

import comm.ConnectionInterface;
import comm.ConnectionOption;
import comm.ControllerConfigStore;
import comm.ControllerDriver;
import app.settings.Setting;
import comm.InterfaceHolderDriver;

import comm.FileBackedInterface;

import errors.ControllerException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommunicationsPage implements Page {

    /**
     * Page identifier returned by getId; the generated links and hidden pageId fields write the
     * literal "communications", so the two must stay equal.
     */
    public static String PAGE_ID = "communications";
    /**
     * Values of the action request parameter; render compares them with equals to pick a branch,
     * and the builders write the matching update action into their forms or the edit action into
     * their change links.
     */
    public static String ACTION_EDIT_DRIVER = "editCommDriver";
    public static String ACTION_UPDATE_DRIVER = "updateCommDriver";
    public static String ACTION_EDIT_INTERFACE = "editCotrollerInterface";
    public static String ACTION_UPDATE_INTERFACE = "updateControllerInterface";
    public static String ACTION_UPDATE_SETTINGS = "updateCISettings";
    /**
     * Request parameter names for the chosen driver and interface ids; render reads them back with
     * the current value as the fallback.
     */
    public static String PARAM_COMM_DRIVER = "commDriver";
    public static String PARAM_CI = "ci";
    /**
     * Prefix for each setting's form field, so a setting named Baud Rate posts as ciVal_Baud Rate;
     * buildSettingField writes these names and the settings update reads them back.
     */
    public static String CI_VALUE_PREFIX = "ciVal_";
    
    public CommunicationsPage() {
    }
    
    @Override
    public String getId() {
        return PAGE_ID;
    }

    @Override
    public String getTitle() {
        return "Communications";
    }  

    @Override
    public String render(String pageId, Properties params, boolean isBrowser) throws IOException {
        Project project = Project.getCurrent();
        if (project == null)
            return "A Project must be opened to set communications. See Project Management.";
        
        // Non-browser views get the fixed local template; a failure to load it is reported inline
        // in the returned text rather than thrown.
        if (!isBrowser) {
            StringBuilder output = new StringBuilder();
            try {
                output.append(TemplateLoader.readTemplate("commsSettingsLocal.html"));
            } catch (IOException ex) {
                Logger.getLogger(ActionManagementPage.class.getName()).log(Level.SEVERE, "Error loading local Communication Settings template", ex);
                output.append("Unable to load template commsSettingsLocal.html. Error: ").append(ex.getLocalizedMessage());
            }
            return output.toString();
        }
        
        String userMessage = "";
        // The browser template is read outside any try block, so a missing commsSettings.html
        // reaches the caller as an IOException.
        String template = TemplateLoader.readTemplate("commsSettings.html");
        Device device = ConfigManager.getInstance().getActiveDevice();
        // commDriver holds the driver name; it is the fallback parameter value, marks the selected
        // option and becomes "Not Set!" when there is no active device.
        String commDriver = device != null ? device.getCommDriver().getName() : "Not Set!";
        if (device == null)
            userMessage += Translator.translate("The working ECU Configuration has not been set! Is a valid project open?") + " <br>";
        String action = params.getProperty("action", "");
        String htmlText;
        // Only a ControllerDriver exposes an interface here; for any other driver ci stays null,
        // and the interface and settings sections render empty.
        ConnectionInterface ci = device != null && device.getCommDriver() instanceof ControllerDriver ? ((ControllerDriver)device.getCommDriver()).getInterface() : null;
        // The two edit actions only replace one section with an editable form and blank the
        // sections below it; nothing on the device changes.
        if (action.equals(ACTION_EDIT_DRIVER)) { //show a drop down to choose the comm driver
            htmlText = StringUtil.replace(template, "$commDriver", buildDriverSelect(commDriver, true));
            htmlText = StringUtil.replace(htmlText, "$controllerInterface", "");
            htmlText = StringUtil.replace(htmlText, "$interfaceSettings", "");
        } else if (action.equals(ACTION_EDIT_INTERFACE)) {
            htmlText = StringUtil.replace(template, "$commDriver", buildDriverSelect(commDriver, false));
            htmlText = StringUtil.replace(htmlText, "$controllerInterface", buildInterfaceSelect(ci, true));
            htmlText = StringUtil.replace(htmlText, "$interfaceSettings", "");
        } else {
            if (action.equals(ACTION_UPDATE_DRIVER)) { //get the chosen commdriver and update the comDriver
                // Falls back to the current driver name when the parameter is missing.
                String newCommDriverName = params.getProperty(PARAM_COMM_DRIVER, commDriver);
                CommDriver newCommDriver = DriverManager.getInstance().createDriver(device, newCommDriverName, CommDriverRegistry.getInstance());
                // A null from createDriver, or a driver equal to the current one, changes nothing;
                // otherwise the old driver is stopped before being replaced, and the choice is
                // recorded in the project under the device name.
                if (newCommDriver != null && !newCommDriver.equals(device.getCommDriver())) {
                    device.getCommDriver().stop();
                    device.setCommDriver(newCommDriver);
                    commDriver = newCommDriver.getName();
                    project.setCommDriver(device.getName(), commDriver);
                    userMessage += "Updated Comms Driver to " + DriverManager.getInstance().getDisplayName(commDriver) + "<br>";                    
                }
            }
            if (action.equals(ACTION_UPDATE_INTERFACE)) {
                CommDriver cd = device.getCommDriver();
                if (cd instanceof InterfaceHolderDriver) {
                    String interfaceName = "";
                    try {
                        InterfaceHolderDriver iHolder = (InterfaceHolderDriver) cd;
                        String currentCI = iHolder.getInterface().getInterfaceId();
                        // Without a ci parameter the current interface id is reused.
                        interfaceName = params.getProperty(PARAM_CI, currentCI);
                        ConnectionInterface newCi = CommDriverRegistry.getInstance().getInterface(interfaceName);
                        // The driver is stopped before its interface is swapped, and ci is updated
                        // so the rest of the page shows the new interface. Any exception here is
                        // only logged and adds no user message.
                        device.getCommDriver().stop();
                        iHolder.setInterface(newCi);
                        ci = newCi;
                        userMessage += "Updated Comms Connection type to to " + newCi.getName() + "<br>";
                    } catch (Exception e) {
                        Logger.getLogger(CommunicationsPage.class.getName()).log(Level.WARNING, "Failed to get Controller Interface: " + interfaceName, e);
                    }                    
                } else {
                    userMessage += "Unsupported Communication Driver: " + cd.getName() + "<br>";
                }
            }
            if (action.equals(ACTION_UPDATE_SETTINGS)) {
                String interfaceName = "";
                CommDriver cd = device.getCommDriver();
                if (cd instanceof InterfaceHolderDriver) {
                    try {                        
                        device.getCommDriver().stop();
                        // beginUpdate is called before any value is set; each setting is then read
                        // from its prefixed parameter.
                        ci.beginUpdate();
                        List<Setting> settings = ci.getSettings();
                        for (Setting setting : settings) {
                            String key = CI_VALUE_PREFIX + setting.getName();
                            Object curVal = ci.getSettingValue(setting.getName());                            
                            // Browsers leave unchecked checkboxes out of the post, so a missing
                            // boolean (type 6) parameter means false instead of the current value.
                            // Other types keep their current value, or an empty string when it is
                            // null.
                            String newStringVal = params.getProperty(key, setting.getType() == 6 ? "false" : curVal != null ? curVal.toString() : "");
                            ci.setSettingValue(setting.getName(), newStringVal);
                            
                            //Also store the baud rate and com port in the project
                            if (setting.getName().equals("Baud Rate")) {
                                project.setBaudRate(device.getName(), newStringVal);
                            }
                            if (setting.getName().equals("Com Port")) {
                                project.setComPort(device.getName(), newStringVal);
                            }
                        }
                        userMessage += "Updated Comms Connection settings to to " + ci.getName() + "<br>";
                    } catch (Exception e) {
                        Logger.getLogger(CommunicationsPage.class.getName()).log(Level.WARNING, "Failed to get Controller Interface: " + interfaceName, e);
                        userMessage += StringUtil.escapeHtml(e.getLocalizedMessage()) + "<br>";
                    }   
                } else {
                    userMessage += "Unsupported Communication Driver: " + cd.getName() + "<br>";
                }
                // Saving runs even when the update above failed or the driver was unsupported, and
                // it restarts the driver that was stopped above.
                try {
                    saveCurrentSettings();
                } catch (ControllerException ex) {
                    Logger.getLogger(CommunicationsPage.class.getName()).log(Level.SEVERE, null, ex);
                    userMessage += StringUtil.escapeHtml(ex.getLocalizedMessage());
                }
            }
            // Every non-edit action ends here, with read-only driver and interface views plus the
            // settings table; the table is built only when ci is non-null.
            htmlText = StringUtil.replace(template, "$commDriver", buildDriverSelect(commDriver, false));
            if (device != null && device.getCommDriver() != null && ci != null) {
                htmlText = StringUtil.replace(htmlText, "$controllerInterface", buildInterfaceSelect(ci, false));
                // isBrowser is passed as the editable flag, and it is always true here because
                // non-browser requests returned early.
                htmlText = StringUtil.replace(htmlText, "$interfaceSettings", buildSettingsTable(ci, isBrowser));
            } else {
                htmlText = StringUtil.replace(htmlText, "$controllerInterface", "");
                htmlText = StringUtil.replace(htmlText, "$interfaceSettings", "");
            }            
        }
        // $UserMessage is filled last so that messages from every branch appear.
        htmlText = StringUtil.replace(htmlText, "$UserMessage", userMessage);
        return htmlText;
    }
    
    /**
     * In read-only mode it returns the display name of the given driver, plus a link to the edit
     * action when more than one driver is registered. In editable mode it returns a post form that
     * lists every driver, marks the one whose id equals currentCommDriverID as selected and
     * submits ACTION_UPDATE_DRIVER.
     */
    private String buildDriverSelect(String currentCommDriverID, boolean editable) {
        List<DriverInfo> commDrivers = DriverManager.getInstance().getDrivers();
        if (!editable) { //only output selected value, not a drop down
            DriverManager.getInstance();
            String commDriverInUse = DriverManager.getInstance().getDisplayName(currentCommDriverID);
            //only offer to change if > 1
            if (commDrivers.size() > 1) 
                commDriverInUse = commDriverInUse + " - <a href=\"/index.html?pageId=communications&action=" + ACTION_EDIT_DRIVER +"\">change driver</a>";
            return commDriverInUse;
        }
        StringBuilder output = new StringBuilder();        
        output.append("<form method=\"post\" action=\"/index.html\">\n")
                .append("<select name=\"").append(PARAM_COMM_DRIVER).append("\" id=\"").append(PARAM_COMM_DRIVER).append("\">\n");
        
        for (DriverInfo aDriver : commDrivers) {
            if (aDriver.getId().equals(currentCommDriverID)) {
                output.append("<option value=\"").append(aDriver.getId()).append("\" selected>").append(DriverManager.getInstance().getDisplayName(aDriver.getId())).append("</option>\n");
            } else {
                output.append("<option value=\"").append(aDriver.getId()).append("\">").append(DriverManager.getInstance().getDisplayName(aDriver.getId())).append("</option>\n");
            }
        }
        output.append("</select>\n");        
        output.append("<input type=\"hidden\" name=\"").append("action").append("\" value=\"").append(ACTION_UPDATE_DRIVER).append("\">\n");
        output.append("<input type=\"hidden\" name=\"").append("pageId").append("\" value=\"").append("communications").append("\">\n");
        output.append(" <input type=\"submit\" value=\"Save\">\n").append("</form>");
        return output.toString();        
    }
    
    /**
     * Editable mode lists the registry's interface options, selects the one whose id matches ci's,
     * and posts ACTION_UPDATE_INTERFACE both in the query string and as a hidden field. Read-only
     * mode shows ci's id, with a change link when there is more than one option. Both modes need a
     * non-null ci.
     */
    private String buildInterfaceSelect(ConnectionInterface ci, boolean editable) {
        List<ConnectionOption> controllerInterfaces = CommDriverRegistry.getInstance().getInterfaceOptions();
        if (editable) {
            StringBuilder output = new StringBuilder();        
            output.append("<form method=\"post\" action=\"/index.html?pageId=communications&action=").append(ACTION_UPDATE_INTERFACE).append("\">\n")
                    .append("<select name=\"").append(PARAM_CI).append("\" id=\"").append(PARAM_CI).append("\">\n");

            for (ConnectionOption aCi : controllerInterfaces) {
                if (aCi.getId().equals(ci.getInterfaceId())) {
                    output.append("<option value=\"").append(aCi.getId()).append("\" selected>").append(aCi.getDisplayName()).append("</option>\n");
                } else {
                    output.append("<option value=\"").append(aCi.getId()).append("\">").append(aCi.getDisplayName()).append("</option>\n");
                }
            }
            output.append("</select>\n");        
            output.append("<input type=\"hidden\" name=\"").append("action").append("\" value=\"").append(ACTION_UPDATE_INTERFACE).append("\">\n");
            output.append("<input type=\"hidden\" name=\"").append("pageId").append("\" value=\"").append("communications").append("\">\n");
            output.append(" <input type=\"submit\" value=\"Save\">\n").append("</form>");
            return output.toString();        
        } else {
            String interfaceInUse = ci.getInterfaceId();
            //only offer to change if > 1
            if (controllerInterfaces.size() > 1) 
                interfaceInUse = interfaceInUse + " - <a href=\"/index.html?pageId=communications&action=" + ACTION_EDIT_INTERFACE +"\">change connection type</a>";
            return interfaceInUse;
        }        
    }
    
    /**
     * Builds one row per setting of ci, in the order getSettings returns them, each holding a
     * field from buildSettingField. The form has no action attribute, so it posts to the current
     * page URL and carries ACTION_UPDATE_SETTINGS in a hidden field.
     */
    private String buildSettingsTable(ConnectionInterface ci, boolean editable) {
        StringBuilder output = new StringBuilder();
        output.append("<form name=\"commSettings\" method=\"post\">\n");
        output.append("<table><tr><th>Setting</th><th>Value</th></tr>\n");
        List<Setting> settings = ci.getSettings();
        for (Setting setting : settings) {
            output.append("<tr><td>").append(setting.getName()).append("</td><td>").append(buildSettingField(ci, setting, editable)).append("</td></tr>\n");
        }
        output.append("\t\t<tr> <td>&nbsp;</td>\n")
            .append("             <td align=\"right\"><input type=\"submit\" value=\"Save\"></td>\n")
            .append("\t\t<input type=\"hidden\" name=\"").append("pageId").append("\" value=\"").append("communications").append("\">\n")
            .append("\t\t<input type=\"hidden\" name=\"").append("action").append("\" value=\"").append(ACTION_UPDATE_SETTINGS).append("\">\n")
            .append("             </tr>\n")
            .append("</table>\n")
            .append("\t\t</form>\n");
        return output.toString();
    }
    
    // Setting types: 0 selection, 1 text, 2 integer, 3 float, 4 info, 6 boolean
    private String buildSettingField(ConnectionInterface ci, Setting setting, boolean editable) {

        Object value = ci.getSettingValue(setting.getName()); //The real value
        String fieldName = CI_VALUE_PREFIX + setting.getName();
        
        int settingType = setting.getType();
        // Types 4 and 0 both render as a select over setting.getOptions().
        if (settingType == 4 || settingType == 0) { //dropdown
            StringBuilder output = new StringBuilder();
            output.append("<select name=\"").append(fieldName).append("\" id=\"").append(fieldName).append("\">\n");
            boolean isFound = false;
            
            // A current value that is not among the options is still appended as an extra selected
            // option, so an unchanged submit posts it back as it was; a null value appears as the
            // text null.
            for (Object aValue : setting.getOptions()) {
                if (value != null && aValue.equals(value)) {
                    output.append("<option value=\"").append(aValue).append("\" selected>").append(aValue).append("</option>\n");
                    isFound = true;
                } else
                    output.append("<option value=\"").append(aValue).append("\">").append(aValue).append("</option>\n");
            }
            //if incoming index was not found
            if (!isFound)
                output.append("<option value=\"").append(StringUtil.escapeHtml(String.valueOf(value))).append("\" selected>").append(StringUtil.escapeHtml(String.valueOf(value))).append("</option>\n");

            output.append("</select>\n");            
            return output.toString();
        } else if (settingType == 2) { //integer dropdown
            StringBuilder output = new StringBuilder();
            output.append("<select name=\"").append(fieldName).append("\" id=\"").append(fieldName).append("\">\n");
            // Offers every integer from the minimum, cut to int, up to the maximum inclusive; min
            // 1 and max 4 give 1, 2, 3, 4. An option is preselected only when the stored value is
            // a String equal to its text.
            for (int i=(int)setting.getMin(); i <= setting.getMax(); i++) {
                String str = i + "";
                if (value != null && str.equals(value)) {
                    output.append("<option value=\"").append(str).append("\" selected>").append(str).append("</option>\n");
                } else
                    output.append("<option value=\"").append(str).append("\">").append(str).append("</option>\n");
            }
            output.append("</select>\n");            
            return output.toString();
            
        } else if (settingType == 1) { //text
            StringBuilder output = new StringBuilder();
            // A null value shows as the text null in the input.
            output.append("<input name=\"").append(fieldName).append("\" type=\"text\" value=\"").append(StringUtil.escapeHtml(String.valueOf(value))).append("\" />");
            return output.toString();
                    
        } else if (settingType == 3) { //number
            StringBuilder output = new StringBuilder();
            output.append("<input name=\"").append(fieldName);
            // Only the editable form gets a number input, which lets the browser enforce min and
            // max; otherwise a text input still carries those attributes.
            if (editable) {
                output.append("\" type=\"number\" value=\"");
            } else {
                output.append("\" type=\"text\" value=\"");
            }
            output.append(StringUtil.escapeHtml(String.valueOf(value))).append("\" ").append("min=\"").append(setting.getMin()).append("\" ").append("max=\"").append(setting.getMax()).append("\" ")
                    .append("step=\"any\" />");
            return output.toString();
            
        } else if (settingType == 6) { //checkbox
            StringBuilder output = new StringBuilder();
            // The box is checked only when the value's text parses as true, ignoring case.
            // Unchecking it makes the browser omit the field, which render reads as false.
            output.append("<input name=\"").append(fieldName).append("\" type=\"checkbox\" value=\"true\"").append(Boolean.parseBoolean(String.valueOf(value)) ? " checked" : "").append(" />");
            return output.toString();
            
        } else {
            return value != null ? StringUtil.escapeHtml(value.toString()) : "";
        }
    }
    
    /**
     * Saves for whichever project is currently open; render calls it after the settings update.
     */
    public void saveCurrentSettings() throws ControllerException {
        Project project = Project.getCurrent();
        saveSettings(project);
    }
    
    /**
     * Stores settings for the active device's driver and then starts it, so it must run after the
     * driver has been stopped and reconfigured. A SaveException from any step is logged and
     * rethrown as a ControllerException that carries only its message.
     */
    public void saveSettings(Project project) throws ControllerException {
        //Store the connection interface settings and restart the comm driver
        
        Device device = ConfigManager.getInstance().getActiveDevice();

        //save ConnIf settings
        if (device.getCommDriver() instanceof DriverLifecycle) {
            // Drivers that manage their own lifecycle flush and then persist their own settings
            // before the registry-level saves below.
            DriverLifecycle driverLifecycle = (DriverLifecycle)device.getCommDriver();
            driverLifecycle.flushSettings();
            driverLifecycle.storeSettings();
        }

        CommDriver storeCommDriver = device.getCommDriver();
        // An XcpDriver is cast here to both InterfaceHolderDriver and ControllerDriver. Because it
        // must therefore be a ControllerDriver, the ControllerDriver block below saves it a second
        // time.
        if (storeCommDriver instanceof XcpDriver) {
            //get the active CI properties and save them in InterfaceRegistry
            try {
                InterfaceHolderDriver ihd = (InterfaceHolderDriver)storeCommDriver;
                ConnectionInterface ci = ihd.getInterface();
                // Both the preferred interface and its setting values are keyed by device name in
                // InterfaceRegistry.
                InterfaceRegistry.getInstance().setPreferredInterface(device.getName(), ci.getInterfaceId());        
                //save the CI settings values
                InterfaceRegistry.getInstance().saveInterfaceSettings(device.getName(), ci);	
                //save global Config for the XcpDriver
                ControllerConfigStore.saveConfig((ControllerDriver)storeCommDriver, ci);                
                //Save the interface settings to the project, if it is a file based interface and we have a project...
                if (ci instanceof FileBackedInterface && Project.getCurrent() != null) {
                    // The project file is reloaded from disk, given the interface's settings file
                    // and written back; a null load skips the write.
                    Project pf = AppPaths.loadProjectFile(new File(Project.getCurrent().getProjectPath()));
                    if (pf != null) {
                        pf.setInterfaceSettingsFile(((FileBackedInterface)ci).getSettingsFile());
                        AppPaths.saveProjectFile(new File(Project.getCurrent().getProjectPath()),pf); //save the proj file
                    }
                }
            } catch (SaveException e) {
                Logger.getLogger(CommunicationsPage.class.getName()).log(Level.SEVERE, "Error saving XCP comms settings.", e);
                throw new ControllerException(e.getMessage());
            }            
        }
        
        // Performs the same registry and config saves for any ControllerDriver, which is also cast
        // to InterfaceHolderDriver.
        if (storeCommDriver instanceof ControllerDriver) {
            //get the active CI properties and save them in InterfaceRegistry
            try {
                InterfaceHolderDriver ihd = (InterfaceHolderDriver)storeCommDriver;
                ConnectionInterface ci = ihd.getInterface();          
                //save global pref for Driver        
                InterfaceRegistry.getInstance().setPreferredInterface(device.getName(), ci.getInterfaceId());
                //save the CI settings values
                InterfaceRegistry.getInstance().saveInterfaceSettings(device.getName(), ci);	
                //save global Config for the Driver
                ControllerConfigStore.saveConfig((ControllerDriver)storeCommDriver, ci);
            } catch (SaveException e) {
                Logger.getLogger(CommunicationsPage.class.getName()).log(Level.SEVERE, "Error saving MS comms settings.", e);
                throw new ControllerException(e.getMessage());
            }
        }
        
        //put the stored driver back if the device's driver has changed meanwhile
        if (storeCommDriver != null && !storeCommDriver.equals(device.getCommDriver())) {
            device.getCommDriver().stop();
            device.setCommDriver(storeCommDriver);
        }

        //start the comm driver after the settings have been stored
        try {
            device.getCommDriver().start();
        } catch (SaveException ex) {
            Logger.getLogger(CommunicationsPage.class.getName()).log(Level.SEVERE, null, ex);
            throw new ControllerException(ex.getMessage());
        }
    }

}
