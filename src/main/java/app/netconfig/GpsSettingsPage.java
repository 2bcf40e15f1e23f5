/*
 * Serves the GPS settings page, where GPS is switched on or off, a connection interface is chosen
 * and that interface's settings are edited, all kept in GpsSettingsStore. render first applies the
 * GPS toggle, returning early while GPS is off. Otherwise it looks up the stored interface through
 * findController, which falls back to a default when none is stored, and applies an edit, update
 * or settings action. It then calls saveSettings and fills gpsSettings.html with
 * renderConnectionType and renderSettingsForm, which uses renderSettingField for each row. The
 * selected interface id lives in the store under controllerIdKey and is read back after each
 * change.
 */
package app.netconfig;

import util.StringUtil;

import comm.CommDriverRegistry;
import comm.ControllerInterfaces;
import comm.GpsSettingsStore;

import comm.ConnectionInterface;
import comm.ConnectionOption;
import app.settings.Setting;

import errors.ControllerException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GpsSettingsPage implements Page
{
    // Web commands
    public static String pageId = "gps";
    /**
     * Each action value is compared with the posted action and is also written into links and
     * hidden inputs; updateGpsAction's text appears literally in gpsCheckboxHtml as well.
     */
    public static String editAction = "editCotrollerInterface";
    public static String updateAction = "updateControllerInterface"; 
    public static String updateGpsAction = "updateGpsEnable";
    public static String updateSettingsAction= "updateCISettings";
    
    // form parms
    public static String commDriverKey = "commDriver";
    /**
     * ciKey names the interface select. ciValPrefix plus a setting name names each setting field,
     * which the updateSettingsAction branch reads back.
     */
    public static String ciKey = "ci";
    public static String ciValPrefix = "ciVal_";
    
    /**
     * Toggle form snippet; its $gpsChecked placeholder is filled by render, and the hidden action
     * routes the post to the updateGpsAction branch.
     */
    private static String gpsCheckboxHtml = "<input type=\"checkbox\" id=\"gpsEnabled\" name=\"gpsEnabled\" value=\"gpsEnabled\" $gpsChecked></td><td align=\"Left\">"
          + "GPS Enabled\n"
          + "                <input type=\"hidden\" name=\"action\" value=\"updateGpsEnable\">\n"
          + "                <input type=\"hidden\" name=\"pageId\" value=\"gps\">\n"
          + "                <input type=\"submit\" value=\"Update Enabled\">";

    @Override
    public String getId()
    {
        return pageId;
    }

    @Override
    public String getTitle()
    {
        return "GPS Settings";
    }
    
    @Override
    public String render(String id, Properties props, boolean editable) throws IOException 
    {
        String userMessage = "";
        String tmpl = TemplateLoader.readTemplate("gpsSettings.html");
        // The read-only view clears the interface placeholders at once, so later replacements find
        // nothing and neither section appears.
        if(editable)
        {
            tmpl = StringUtil.replace(tmpl, "$gpsEnabled", gpsCheckboxHtml);
        }
        else
        {
            // Read only view links to the configuration dialog instead
            tmpl = StringUtil.replace(tmpl, "$gpsEnabled", "<a href=\"appAction:showGpsConfiguration\">Show GPS Configuration Dialog</a>");
            tmpl = StringUtil.replace(tmpl, "$controllerInterface", "");
            tmpl = StringUtil.replace(tmpl, "$interfaceSettings", "");
        }
        // Read before any action changes the store, so disabling resets the store only when GPS
        // was on.
        boolean enabled = GpsSettingsStore.getInstance().isGpsEnabled();
                        
        // check to see if it was a save command
        String gpsEnabledParam = props.getProperty("gpsEnabled", "");         
        String action = props.getProperty("action", "");
                
        if(action.equals(updateGpsAction))
        {
            // An unchecked checkbox posts nothing, so an empty parameter means disable. The page
            // returns here without calling saveSettings.
            if(gpsEnabledParam.isEmpty())
            {
                String html = StringUtil.replace(tmpl, "$gpsChecked", "");
                html = StringUtil.replace(html, "$controllerInterface", "");
                html = StringUtil.replace(html, "$interfaceSettings", "");
                html = StringUtil.replace(html, "$UserMessage", userMessage);
                
                if(enabled)
                {
                    GpsSettingsStore.getInstance().reset(); // reset everything
                }
                
                // setGpsEnabled(false) runs after any reset.
                GpsSettingsStore.getInstance().setGpsEnabled(false);
                return html;
            }
            else
            {
                GpsSettingsStore.getInstance().setGpsEnabled(true); 
                tmpl = StringUtil.replace(tmpl, "$gpsChecked", "checked");
            }
        }
        else 
        {
            // Any other action while GPS is off returns the page with both interface sections
            // blank.
            if(GpsSettingsStore.getInstance().isGpsEnabled() == false)
            {
                // GPS is off
                String html = StringUtil.replace(tmpl, "$gpsChecked", "");
                html = StringUtil.replace(html, "$controllerInterface", "");
                html = StringUtil.replace(html, "$interfaceSettings", "");
                html = StringUtil.replace(html, "$UserMessage", userMessage);
                return html;
            }
            else // display enabled
            {
                tmpl = StringUtil.replace(tmpl, "$gpsChecked", "checked");
            }            
        }
        
        ConnectionInterface ci;
        try
        {
            ci = findController();
        } 
        catch (Exception ex)     
        {
            // If no interface can be found, the page shows the error and stops before any action
            // is applied or settings are saved.
            userMessage += ex.getLocalizedMessage();
            Logger.getLogger(GpsSettingsPage.class.getName()).log(Level.SEVERE, null, ex);
            String html = StringUtil.replace(tmpl, "$UserMessage", userMessage);
            return html;            
        }

        // else send current gps controller
        if(action.equals(editAction))
        {
            // The edit action shows the interface select form and blanks the settings section; the
            // later $controllerInterface replacement then finds nothing to replace.
            String ciHtml = renderConnectionType(ci, true);
            tmpl = StringUtil.replace(tmpl, "$controllerInterface", ciHtml);
            tmpl = StringUtil.replace(tmpl, "$interfaceSettings", "");
        }
        // check if it's an update call for controller type
        else if(action.equals(updateAction))
        {
            String ciName = "";
            try
            {
                ciName = ci.getInterfaceId();
                // A missing ciKey field keeps the current interface id, but the store is still
                // reset and the id rewritten.
                ciName = props.getProperty(ciKey, ciName);
                ConnectionInterface newci = ControllerInterfaces.getInstance().getInterface(ciName);
                                              
                // Save new CI setting to store
                GpsSettingsStore.getInstance().reset();
                // The reset runs before the new id is written, so the id is the first entry after
                // the reset.
                GpsSettingsStore.getInstance().setSetting(GpsSettingsStore.controllerIdKey, newci.getInterfaceId());
                
                ci = newci;
                userMessage += "Updated GPS Connection type to to " + newci.getName() + "<br>";
            } 
            catch (Exception ex)
            {
                Logger.getLogger(GpsSettingsPage.class.getName())
                        .log(Level.WARNING, "Failed to get Controller Interface: " + ciName, ex);                    
                userMessage += StringUtil.escapeHtml(ex.getLocalizedMessage()) + "<br>";
            }                
        }
        // Update comms controller settings
        else if(action.equals(updateSettingsAction))
        {
            // The current id is written and then read back, and that name is used to fetch the
            // interface again after the reset.
            GpsSettingsStore.getInstance().setSetting(GpsSettingsStore.controllerIdKey, ci.getInterfaceId());
            String ciName = GpsSettingsStore.getInstance().getSetting(GpsSettingsStore.controllerIdKey);
            try
            {             
                GpsSettingsStore.getInstance().reset();
                ci = ControllerInterfaces.getInstance().getInterface(ciName);
                
                // update the settings store for the controller
                List<Setting> settings = ci.getSettings();
                for(Setting cs : settings)
                {
                    // read GUI control to determine settings to update                        
                    String keyStr = ciValPrefix + cs.getName();
                    Object val = ci.getSettingValue(cs.getName());
                    String theVal = (val != null) ? val.toString() : "";
                    // A missing field defaults to "false" for type 6 settings and otherwise keeps
                    // the current value. Type 6 renders as a checkbox that posts "true" only when
                    // checked, so unticking it yields "false".
                    String newVal = props.getProperty(keyStr, cs.getType() == 6 ? "false" : theVal);
                    ci.setSettingValue(cs.getName(), newVal);                            
                }
                userMessage += "Updated GPS Comms Connection settings to to " + ci.getName() + "<br>";
            } 
            catch (Exception ex)
            {
                // The failure is logged only; no page message is added.
                Logger.getLogger(GpsSettingsPage.class.getName())
                        .log(Level.WARNING, "Failed to get Controller Interface: " + ciName, ex);                    
            }                                    
        }
                        
        try
        {
            // Runs on every path that gets here, including plain views, so the store is rewritten
            // from the interface's current values on each render while GPS is on.
            saveSettings();
        } catch (ControllerException ex)
        {
            Logger.getLogger(GpsSettingsPage.class.getName()).log(Level.SEVERE, null, ex);
            userMessage += ex.getLocalizedMessage();
        }   

        // When the edit action has already filled $controllerInterface, this replacement finds
        // nothing and the select form stays.
        String ciHtml = renderConnectionType(ci, false);
        
        String html = StringUtil.replace(tmpl, "$controllerInterface", ciHtml);
        // The settings form takes the editable flag; in the read-only view its placeholder was
        // already cleared, so it does not appear.
        String ciSettingsForm = renderSettingsForm(ci, editable);
        html = StringUtil.replace(html, "$interfaceSettings", ciSettingsForm);
        html = StringUtil.replace(html, "$UserMessage", userMessage);

        return html;        
    }
    
    /**
     * Finds a Controller comms driver instance for the current GpsSettingsStore.
     * 
     * @return The configured or default driver.
     */
    private ConnectionInterface findController() throws ControllerException
    {
        // Uses the stored id, or the default option's id when that is null or empty. Any failure
        // is logged and rethrown as a ControllerException whose message joins the id and the cause
        // with <br> for display.
        String ciName = GpsSettingsStore.getInstance().getSetting(GpsSettingsStore.controllerIdKey);
        
        // Get driver instance matching config name
        ConnectionInterface ci;
        try
        {
            // If no driver configured, use the default
            if(ciName == null || ciName.isEmpty())
            {
                ConnectionOption co = ControllerInterfaces.getInstance().getDefaultConfig();
                ciName = co.getId();
            }
            ci = ControllerInterfaces.getInstance().getInterface(ciName);
            return ci;
        }
        catch(Exception e)
        {
            Logger.getLogger(GpsSettingsPage.class.getName()).log(Level.SEVERE, null, e);
            throw new ControllerException("Failed to create ControllerInterface for cid: " + ciName 
                + "<br>" + e.getLocalizedMessage() + "<br>");
        }
    }
    
    /**
     * Renders a drop down select of all available Controller devices or just the name of the device
     * 
     * @param ci Contoller Connection Interface
     * @param isFormForAction Edit or view
     * @return HTML form for CI
     */
    private String renderConnectionType(ConnectionInterface ci, boolean isFormForAction)
    {
        // Editable mode gives a form posting updateAction with a select of every registered
        // option, with the current interface's id selected. Otherwise it gives the bare interface
        // id plus a change link.
        List<ConnectionOption> options = CommDriverRegistry.getInstance().getInterfaceOptions();
        if (isFormForAction)
        {
            StringBuilder buf = new StringBuilder();

            buf.append("<form method=\"post\" action=\"/index.html?pageId=");
            buf.append("gps").append("&action=").append(updateAction).append("\">\n");
            buf.append("<select name=\"").append(ciKey).append("\" id=\"");
            buf.append(ciKey).append("\">\n");

            for (ConnectionOption o : options)
            {
                if (o.getId().equals(ci.getInterfaceId()))
                {
                    buf.append("<option value=\"").append(o.getId()).append("\" selected>");
                    buf.append(o.getDisplayName()).append("</option>\n");
                } else
                {
                    buf.append("<option value=\"").append(o.getId()).append("\">");
                    buf.append(o.getDisplayName()).append("</option>\n");
                }
            }

            buf.append("</select>\n");
            buf.append("<input type=\"hidden\" name=\"action\" value=\"").append(updateAction).append("\">\n");
            buf.append("<input type=\"hidden\" name=\"pageId\" value=\"gps\">\n");
            // Posts a non-empty gpsEnabled value, the same as the ticked checkbox would.
            buf.append("<input type=\"hidden\" id=\"showNavButtons\" name=\"gpsEnabled\" value=\"gpsEnabled\">");
            buf.append(" <input type=\"submit\" value=\"Save\">\n");
            buf.append("</form>");
            return buf.toString();
        } else
        {
            String ret = ci.getInterfaceId();
            // The change link appears only when there is more than one option to choose from.
            if (options.size() > 1)
            {
                ret += " - <a href=\"";
                ret += "/index.html?pageId=gps&action=" + editAction;                
                ret += "\">change connection type</a>";
            }
            return ret;
        }
    }

    /**
     * Renders the settings form of a Controller Connection Interface.
     * 
     * @param ci Controller Connection Interface
     * @param isFormForAction True to render number inputs for numeric settings
     * @return HTML form
     */
    private String renderSettingsForm(ConnectionInterface ci, boolean isFormForAction)
    {
        // The form has no action attribute, so it posts to the current URL. Its hidden action
        // routes the post to the updateSettingsAction branch of render.
        StringBuilder buf = new StringBuilder();

        buf.append("<form name=\"gpsSettings\" method=\"post\">\n");
        buf.append("<table><tr><th>Setting</th><th>Value</th></tr>\n");
        List<Setting> settings = ci.getSettings();
        for(Setting cs : settings)
        {            
            // Type 5 settings are not shown.
            if(cs.getType() != 5)
            {
                buf.append("<tr><td>").append(cs.getName()).append("</td><td>");
                buf.append(renderSettingField(ci, cs, isFormForAction));
                buf.append("</td></tr>\n");                
            }
        }

        // end table with save button 
        buf.append("\t\t<tr> <td>&nbsp;</td>\n"); 
        buf.append("             <td align=\"right\"><input type=\"submit\" value=\"Save\"></td>\n");
        buf.append("\t\t<input type=\"hidden\" name=\"pageId\" value=\"gps\">\n");
        buf.append("\t\t<input type=\"hidden\" name=\"action\" value=\""+ updateSettingsAction + "\">\n"); 
        buf.append("           <input type=\"hidden\" id=\"showNavButtons\" name=\"gpsEnabled\" value=\"gpsEnabled\">");
        buf.append("             </tr>\n");
        
        buf.append("</table>\n");
        
        buf.append("\t\t</form>\n");
        return buf.toString();
    }

    /**
     * Render each setting variable for the Controller Devices configuration row.
     * 
     * @param ci Controller Interface
     * @param cs Setting to render
     * @param isEditForm True to render number inputs for numeric settings
     * @return HTML for the setting
     */
    private String renderSettingField(ConnectionInterface ci, Setting cs, boolean isEditForm)
    {
        // read GUI control to determine settings to update                        
        Object val = ci.getSettingValue(cs.getName());
        // The field name matches the key render reads, ciValPrefix plus the setting name.
        String keyStr = ciValPrefix + cs.getName();
        
        // Render a drop down of the setting's options
        if((cs.getType() == 0) || (cs.getType() == 4))
        {
            StringBuilder buf = new StringBuilder();
            buf.append("<select name=\"").append(keyStr).append("\" id=\"").append(keyStr).append("\">\n");
            boolean selected = false;
            for(Object opt : cs.getOptions())
            {
                if(val != null && opt.equals(val))
                {
                    buf.append("<option value=\"").append(opt).append("\" selected>").append(opt).append("</option>\n");
                    selected = true;
                }
                else
                {
                    buf.append("<option value=\"").append(opt).append("\">").append(opt).append("</option>\n");
                }
            }
            if(!selected)
            {
                // When no option matched, the current value is added as an extra selected option
                // so that saving keeps it; a null value shows as "null".
                buf.append("<option value=\"").append(StringUtil.escapeHtml(String.valueOf(val))).append("\" selected>").append(StringUtil.escapeHtml(String.valueOf(val))).append("</option>\n");                
            }
            buf.append("</select>\n");
            return buf.toString();      
        }
        // Render a drop down Int list
        else if(cs.getType() == 2)
        {
            StringBuilder buf = new StringBuilder();
            buf.append("<select name=\"").append(keyStr).append("\" id=\"").append(keyStr).append("\">\n");
            // Type 2 lists integers from min to max inclusive, and the list is empty when min
            // exceeds max. An option is selected only when the value equals its text as a String,
            // e.g. a stored String "4" selects option 4.
            for(int i=(int)cs.getMin(); i<=cs.getMax(); ++i)
            {
                String numStr = i + "";
                if(val != null && numStr.equals(val))
                {
                    buf.append("<option value=\"").append(numStr).append("\" selected>").append(numStr).append("</option>\n");
                }
                else
                {
                    buf.append("<option value=\"").append(numStr).append("\">").append(numStr).append("</option>\n");
                }
            }
            buf.append("</select>\n");
            return buf.toString();            
        }
        // Render a text field
        else if(cs.getType() == 1)
        {
            StringBuilder buf = new StringBuilder();
            // Type 1 is a text input holding the escaped value; a null value shows as "null".
            buf.append("<input name=\"").append(keyStr).append("\" type=\"text\" value=\"").append(StringUtil.escapeHtml(String.valueOf(val))).append("\" />");
            return buf.toString();
        }
        else if(cs.getType() == 3)
        {
            StringBuilder buf = new StringBuilder();
            buf.append("<input name=\"").append(keyStr);
            // Type 3 uses a number input in the edit form and a text input otherwise, both
            // carrying min, max and step "any".
            if(isEditForm)
            {
                buf.append("\" type=\"number\" value=\"");
            }
            else
            {
                buf.append("\" type=\"text\" value=\"");            
            }
            buf.append(StringUtil.escapeHtml(String.valueOf(val))).append("\" ");
            buf.append("min=\"").append(cs.getMin()).append("\" ");
            buf.append("max=\"").append(cs.getMax()).append("\" ");
            buf.append("step=\"any\" />");
            return buf.toString();      
        }
        // Render checkbox
        else if(cs.getType() == 6)
        {
            StringBuilder buf = new StringBuilder();
            // Type 6 is a checkbox posting "true" and checked when the value's text parses as
            // true.
            buf.append("<input name=\"").append(keyStr).append("\" type=\"checkbox\" value=\"true\"").append(Boolean.parseBoolean(String.valueOf(val)) ? " checked" : "").append(" />");
            return buf.toString();
        }
        else if(cs.getType() == 5)
        {
            // Type 5 renders nothing; renderSettingsForm skips it as well.
            return "";
        }        
        
        // Any other type is shown as plain text.
        return val != null ? val.toString() : "";
    }
    
    /**
     * Saves all the Controller devices settings
     * 
     */
    public void saveSettings() throws ControllerException
    {
        // The id is read before the reset, which is why the interface can still be looked up
        // afterwards.
        String ciName = GpsSettingsStore.getInstance().getSetting(GpsSettingsStore.controllerIdKey);
        try
        {
            GpsSettingsStore.getInstance().reset();
            ConnectionInterface ci = ControllerInterfaces.getInstance().getInterface(ciName);
            List<Setting> settings = ci.getSettings();
            for(Setting cs : settings)
            {
                // Type 5 settings are not saved.
                if(cs.getType() != 5)
                {
                    Object val = ci.getSettingValue(cs.getName());                
                    // Each setting except type 5 is saved under controllerIdKey with its current
                    // value, and save() then persists the store. Failures are logged and not
                    // rethrown.
                    GpsSettingsStore.getInstance().saveControllerSetting(GpsSettingsStore.controllerIdKey, cs, val);
                } 
            }
            GpsSettingsStore.getInstance().save();                       
        }        
        catch(Exception e)
        {
            Logger.getLogger(GpsSettingsPage.class.getName())
                .log(Level.WARNING, "Failed to save GPS Controller Interface: " + ciName, e);            
        }        
    }
}
