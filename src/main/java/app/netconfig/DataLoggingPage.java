/*
 * Serves the data logging page, which sets the conditions that start and stop logging. On a save
 * action, render builds a start and a stop condition from the form fields and checks each against
 * the active device with ExpressionParser. If no message has been raised, it replaces both
 * LogConfig entries in LogConfigStore. It then fills logging.html from those same config objects,
 * splitting each stored condition on spaces to choose which mode radio to check, so saving and
 * rendering must agree on the "channel op value" format. The list action, and a disabled feature
 * flag, return an HTML list of the current project's log files with download links instead.
 */
package app.netconfig;

import app.core.Device;
import app.core.ConfigManager;
import app.core.ConfigurationNotFoundException;
import app.core.ExpressionParser;
import app.core.SystemVariables;

import expression.InvalidExpressionException;

import util.NumberUtil;
import util.CollectionUtil;
import util.StringUtil;

import app.monitor.LogConfig;
import app.monitor.LogConfigStore;

import app.datalog.LoggingConstants;

import app.project.Project;

import config.AppPaths;
import config.FeatureFlags;

import R.LogDownloadHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The Data Logging page provides configuration of logging start and stop
 * conditions as well as providing access to log file download.
 */
public class DataLoggingPage implements Page
{
    /**
     * Condition names, suffixes and statuses shared with LoggingConstants. On save, startSuffix
     * and stopSuffix are appended to each condition, and startSuffix is removed again before the
     * start condition is rendered.
     */
    static String startConfigName = LoggingConstants.startConfigName;
    static String stopConfigName = LoggingConstants.stopConfigName;
    static String startSuffix = LoggingConstants.startSuffix;
    static String stopSuffix = LoggingConstants.stopSuffix;
    static String startStatus = LoggingConstants.startStatus;
    static String stopStatus = LoggingConstants.stopStatus;
    
    // Command Parameters    
    public static String manualMode = "Manual";
    /**
     * Values of the posted startMode and stopMode fields. Any value that is not simpleMode,
     * expressionMode or (for stop only) logForMode falls through to the manual branch.
     */
    public static String simpleMode = "Simple";
    public static String expressionMode = "Expression";
    public static String logForMode = "LogFor";
    /**
     * Condition stored for manual mode. It is also the fallback when no start condition can be
     * shown, and the renderer treats a condition equal to it as manual.
     */
    static String noneValue = "0";
    
    /**
     * Names of the two channel drop-downs. They are read back on save and passed to
     * renderChannelSelect as the select name and id, so one constant keeps both sides matching.
     */
    static String startChannelParam = "selStartSingleChannel";
    static String stopChannelParam = "selStopSingleChannel";
            
    /**
     * pageId and listAction are also spelled out literally in the manageAccess link, so a change
     * here has to be made there as well.
     */
    public static String pageId = "DataLogging";
    public static String listAction = "listLogs";
    public static String deleteAction = "deleteLog";
    public static String downloadAction = "downloadLog";
    
    @Override
    public String getId()
    {
        return pageId;
    }

    @Override
    public String getTitle()
    {
        return "Data Logging";
    }

    @Override
    public String render(String id, Properties props, boolean editable) throws IOException
    {
        // Escaped because the message ends up in the page; messages added later escape any user
        // expression they quote.
        String action = props.getProperty("action", "");
        String userMessage = escapeHtml(props.getProperty("userMessage", ""));
        
        // check for open project
        if(Project.getCurrent() == null)
        {
            return "You must open a project 1st!<br>See Project Management";
        }        
        
        // Handled before the active device is looked up, so listing logs does not touch the device
        // configuration at all.
        if(action.equals(listAction))
        {
            return renderLogFiles(props.getProperty("projectName"));
        }

        // Emit list of logs if this feature is not enabled.
        if(!FeatureFlags.getInstance().isEnabled("FDSDSA-0;L;l0"))
        {
            // With the feature flag off, every action falls back to the log file list, so the
            // condition form is never shown.
            return renderLogFiles(props.getProperty("projectName"));
        }
        
        // get current device configuration
        Device device = ConfigManager.getInstance().getActiveDevice();

        // These objects are changed in place by a save and then read by the rendering below. The
        // page therefore shows the enabled state of the submission even when a message stops it
        // from reaching the store.
        LogConfig startLogConfig = LogConfigStore.getInstance().getConfig(device.getName(), startConfigName);
        LogConfig stopLogConfig = LogConfigStore.getInstance().getConfig(device.getName(), stopConfigName);
        
        if(action.equals("save"))
        {
            // A checkbox sends its value only when it is checked, so any non-empty value means
            // enabled; both configs always get the same flag.
            boolean enableLogging = !props.getProperty("loggingEnabled", "").isEmpty();
            
            startLogConfig.setEnabled(enableLogging);
            stopLogConfig.setEnabled(enableLogging);
            
            if(enableLogging)
            {
                String startMode = props.getProperty("startMode", manualMode);
                String startExp = null;
                
                // assemble a simple expression
                if(startMode.equals(simpleMode))
                {
                    // Simple mode joins channel, operator and the parsed double. For example,
                    // "rpm", ">" and "3000" give "rpm > 3000.0", because a double always prints
                    // with a decimal part.
                    String channel = props.getProperty(startChannelParam, "");
                    String condition = props.getProperty("startCondition", ">");                    
                    String valStr = props.getProperty("startSimpleValue", "");
                    double val = 0;
                    try
                    {
                        val = Double.parseDouble(valStr);
                    }
                    catch(Exception e)
                    {
                        // The message makes userMessage non-empty, which skips the store write
                        // below even though "channel op 0.0" is still built and checked.
                        userMessage += "Invalid Number for Simple Value.<br>";
                    }
                    startExp = channel + " " + condition + " " + val;
                }
                // use the expression directly
                else if(startMode.equals(expressionMode))
                {
                    startExp = props.getProperty("startExpression", "");
                }
                // manual mode
                else
                {
                    // Manual start stores noneValue, which the renderer maps back to the manual
                    // radio.
                    startExp = noneValue;
                }
                
                try
                {
                    // parse is called only to validate; its result is discarded. On failure the
                    // config keeps its earlier condition and status, and the message blocks the
                    // save.
                    ExpressionParser.parse(startExp, device);
                    // The suffix is added after validation, so only the user's part of the
                    // condition goes through ExpressionParser.
                    startLogConfig.setCondition(startExp + startSuffix);
                    startLogConfig.setStatus(startStatus);
                }
                catch(InvalidExpressionException e)
                {
                    userMessage += "Invalid Start Logging expression: " + escapeHtml(startExp) + "<br>";
                }
                
                
                // Stop modes mirror the start modes, plus a timed mode that stops after a number
                // of seconds.
                String stopMode = props.getProperty("stopMode", manualMode);
                String stopExp = null;

                // assemble a simple expression
                if(stopMode.equals(simpleMode))
                {
                    String channel = props.getProperty(stopChannelParam, "");
                    String condition = props.getProperty("stopCondition", ">");
                    String valStr = props.getProperty("stopSimpleValue", "");
                    double val = 0;
                    try
                    {
                        val = Double.parseDouble(valStr);
                    }
                    catch(Exception e)
                    {
                        userMessage += "Invalid Number for Simple Value.<br>";
                    }
                    stopExp = channel + " " + condition + " " + val;
                }
                // just use the entered expression
                else if(stopMode.equals(expressionMode))
                {
                    stopExp = props.getProperty("stopExpression", "");                    
                }
                // Log for an given amount of time
                else if(stopMode.equals(logForMode))
                {
                    String valStr = props.getProperty("stopLogFor", "");
                    // The raw text is used without parsing, e.g. "600" gives "AppEvent.dataLogTime
                    // > 600". The renderer recognises this channel and selects the log-for option
                    // again; text that is not a number is left for ExpressionParser to reject.
                    stopExp = "AppEvent.dataLogTime > " + valStr;
                }
                // manual mode
                else
                {
                    stopExp = noneValue;
                }
                
                try
                {
                    ExpressionParser.parse(stopExp, device);
                    stopLogConfig.setCondition(stopExp + stopSuffix);
                    stopLogConfig.setStatus(stopStatus);  
                }
                catch(InvalidExpressionException e)
                {
                    userMessage += "Invalid Stop Logging expression: " + escapeHtml(stopExp) + "<br>";
                }
            }

                // Saved also when logging is turned off.
                if(userMessage.isEmpty())
                {
                    // Remove any existing configurations from store.
                    LogConfigStore.getInstance().removeConfig(device.getName(), startLogConfig.getName());
                    // Both entries are removed and then saved again, so the store holds exactly
                    // the objects edited above. Any message, including one passed in through the
                    // userMessage parameter, skips both the removal and the save.
                    LogConfigStore.getInstance().removeConfig(device.getName(), stopLogConfig.getName());

                    // Save the updated configurations.
                    try
                    {
                        // A ConfigurationNotFoundException for the device becomes a page message
                        // rather than an error for the caller.
                        LogConfigStore.getInstance().saveConfig(device.getName(), startLogConfig);
                        LogConfigStore.getInstance().saveConfig(device.getName(), stopLogConfig);
                    }
                    catch(ConfigurationNotFoundException e)
                    {
                        userMessage += "No Configuration Found: " + device.getName() + "<br>";
                    }
                }
        }
        
        // Each $placeholder in the template is replaced below; those left over for hidden modes
        // are cleared by the regex sweep near the end.
        String tmpl = TemplateLoader.readTemplate("logging.html");
            
        // Start condition offered when the stored one is empty: the first of the two named
        // channels the device has, compared with 80, or nothing if it has neither.
        String startDefaultCondition = "";
        if(device.getChannel("TPS_Pct") != null)
        {
            startDefaultCondition = "TPS_Pct > 80";
        }
        else if(device.getChannel("tps") != null)
        {
            startDefaultCondition = "tps > 80";
        }
        
        // Strips the suffix and the literal "&& AppEvent.dataLogTime == 0" fragment so that only
        // the user's condition is matched. For example, a stored "rpm > 3000.0" plus suffix comes
        // back as "rpm > 3000.0".
        String valExp =  startLogConfig.getCondition();
        valExp = StringUtil.replaceAll(valExp, startSuffix, "");
        valExp = StringUtil.replaceAll(valExp, "&& AppEvent.dataLogTime == 0", "");
        // check empty or null
        if(valExp.equals(""))
        {
            // An empty condition takes the default. If that is empty too, the blank check below
            // turns it into noneValue, so the manual radio is chosen.
            valExp = startDefaultCondition;
        }
        if(valExp == null || valExp.trim().equals(""))
        {
            valExp = noneValue;
        }

        String html;
        // The enabled checkbox follows only the start config; a save always sets both configs
        // alike.
        if(startLogConfig.isEnabled())
        {
            html = StringUtil.replace(tmpl, "$enabledChecked", "checked");
        }
        else
        {
            html = StringUtil.replace(tmpl, "$enabledChecked", "");
        }

        // set manual as default
        if(valExp.equals(noneValue))
        {
            // In manual mode the channel select has nothing pre-selected, so the browser shows its
            // first option.
            html = StringUtil.replace(html, "$startManualSelect", "checked");
            html = StringUtil.replace(html, "$startSimpleSelect", "");
            html = StringUtil.replace(html, "$startExpressionSelect", "");
            
            String chSel = renderChannelSelect(device, startChannelParam, "");
            html = StringUtil.replace(html, "$StartLoggingChannelSelect", chSel);
        }
        else
        {
            // The expression field always shows the full condition, even when the simple radio
            // ends up checked.
            html = StringUtil.replace(html, "$startExpressionValue", valExp);
            
            // A condition counts as simple when it has exactly three space-separated tokens, the
            // middle one is <, = or >, and NumberUtil accepts the third as a number. "rpm >
            // 3000.0" is simple; "rpm >= 3000" and "a > 1 && b < 2" fall to expression mode.
            String[] parts = valExp.split(" ");
            // Check for a "simple" expression            
            if(parts.length == 3 && (parts[1].equals("<") || parts[1].equals("=") || parts[1].equals(">"))
                && NumberUtil.isNumber(parts[2]))
            {
                // The channel is pre-selected only if renderChannelSelect emits an option with
                // exactly this text.
                String chan = parts[0].trim();
                
                html = StringUtil.replace(html, "$startManualSelect", "");   
                html = StringUtil.replace(html, "$startSimpleSelect", "checked");   
                html = StringUtil.replace(html, "$startExpressionSelect", "");
                
                String chSel = renderChannelSelect(device, startChannelParam, chan);
                html = StringUtil.replace(html, "$StartLoggingChannelSelect", chSel);
                html = StringUtil.replace(html, "$startGtSelect", parts[1].equals(">")? "selected" : "");
                html = StringUtil.replace(html, "$startEqSelect", parts[1].equals("=")? "selected" : "");
                html = StringUtil.replace(html, "$startLtSelect", parts[1].equals("<")? "selected" : "");
                html = StringUtil.replace(html, "$startSimpleValue", parts[2]);
            }
            else
            {
                // Conditions that are not simple are shown only in the expression field, with the
                // simple value blanked.
                html = StringUtil.replace(html, "$startManualSelect", "");
                html = StringUtil.replace(html, "$startSimpleSelect", "");
                html = StringUtil.replace(html, "$startSimpleValue", "");
                html = StringUtil.replace(html, "$startExpressionSelect", "checked");

                String chSel = renderChannelSelect(device, startChannelParam, "");
                html = StringUtil.replace(html, "$StartLoggingChannelSelect", chSel);                
            }
        }   

        // Set stop values
                    
        valExp = LoggingConstants.getStopExpression(stopLogConfig, 600);
        
        // The stop condition comes from LoggingConstants.getStopExpression with 600 as its
        // argument. It fills the expression field whichever mode is chosen.
        html = StringUtil.replace(html, "$stopExpressionValue", valExp);
        // set manual as default
        if(valExp.equals(noneValue))
        {
            html = StringUtil.replace(html, "$stopManualSelect", "checked");
            html = StringUtil.replace(html, "$stopSimpleSelect", "");
            html = StringUtil.replace(html, "$stopExpressionSelect", "");
            
            String chSel = renderChannelSelect(device, stopChannelParam, "");
            html = StringUtil.replace(html, "$StopLoggingChannelSelect", chSel);
        }
        else
        {            
            // The same three-token test as for start. Timed conditions such as
            // "AppEvent.dataLogTime > 600" pass it too and are told apart by their channel below.
            String[] parts = valExp.split(" ");
            // check for log for seconds
            // Check for something like "channel < 3.4567"
            if(parts.length == 3 && (parts[1].equals("<") || parts[1].equals("=") || parts[1].equals(">"))
                && NumberUtil.isNumber(parts[2]))
            {
                String stopChannel = parts[0].trim();
                // A simple condition on AppEvent.dataLogTime is shown as the log-for mode rather
                // than as a channel comparison.
                if(stopChannel.equals("AppEvent.dataLogTime"))
                {
                    html = StringUtil.replace(html, "$stopManualSelect", "");
                    html = StringUtil.replace(html, "$stopSimpleSelect", "");   
                    html = StringUtil.replace(html, "$stopExpressionSelect", "");
                    html = StringUtil.replace(html, "$stopLogForSelect", "checked");
                    String chSel = renderChannelSelect(device, stopChannelParam, "");
                    html = StringUtil.replace(html, "$StopLoggingChannelSelect", chSel);
                    // truncate to whole seconds
                    int secs = (int)Double.parseDouble(parts[2]);
                    html = StringUtil.replace(html, "$stopSimpleValue", "" + secs);
                    html = StringUtil.replace(html, "$stopLogForValue", "" + secs);
                }   
                // general simple expression
                else
                {
                    html = StringUtil.replace(html, "$stopManualSelect", "");
                    html = StringUtil.replace(html, "$stopSimpleSelect", "checked");   
                    html = StringUtil.replace(html, "$stopExpressionSelect", "");
                    html = StringUtil.replace(html, "$stopLogForSelect", "");

                    // A general simple stop condition pre-selects its channel and operator, and
                    // clears the log-for field.
                    String chSel = renderChannelSelect(device, stopChannelParam, stopChannel);
                    html = StringUtil.replace(html, "$StopLoggingChannelSelect", chSel);

                    html = StringUtil.replace(html, "$stopGtSelect", parts[1].equals(">")? "selected" : "");
                    html = StringUtil.replace(html, "$stopEqSelect", parts[1].equals("=")? "selected" : "");
                    html = StringUtil.replace(html, "$stopLtSelect", parts[1].equals("<")? "selected" : "");
                    html = StringUtil.replace(html, "$stopSimpleValue", parts[2]);
                    html = StringUtil.replace(html, "$stopLogForValue", "");
                }
            }
            else // default to a general expression
            {
                // Anything else is shown as a free expression, with the channel select left
                // unselected.
                html = StringUtil.replace(html, "$stopManualSelect", "");
                html = StringUtil.replace(html, "$stopSimpleSelect", "");
                html = StringUtil.replace(html, "$stopExpressionSelect", "checked");
                html = StringUtil.replace(html, "$stopLogForSelect", "");
                
                String chSel = renderChannelSelect(device, stopChannelParam, "");
                html = StringUtil.replace(html, "$StopLoggingChannelSelect", chSel);
                html = StringUtil.replace(html, "$stopLogForValue", "");                
            }
        }        
        
        // Placeholders of the modes not shown are left empty.
        html = html.replaceAll("\\$(start|stop)[A-Za-z]+", "");
        // Inserted after the sweep, so any "$start…" or "$stop…" text inside the message survives.
        // The sweep's pattern is case-sensitive, so capitalised placeholders such as this one are
        // untouched by it.
        html = StringUtil.replace(html, "$UserMessage", userMessage);

        // The link carries no projectName, so renderLogFiles falls back to the current project.
        String manageAccess = "<br><h3>Log File Access</h3>\n"
                + "<a href=\"/index.html?pageId=DataLogging&action=listLogs\">" +
                "Download / Manage Data Logs" +
                "</a>";
        
        // Only the editable view offers the log file link.
        if(editable)
        {
            html = StringUtil.replace(html, "$LogFileAccess", manageAccess);
        }
        else
        {
            html = StringUtil.replace(html, "$LogFileAccess", "");
        }
        
        // use text inputs for read only
        if(editable == false)
        {
            // Read-only views turn number inputs into text inputs.
            html = StringUtil.replaceAll(html, "type=\"number\"", "type=\"text\"");
        }
            
        return html;        
    }
       
    /**
     * Emits a dropdown list of available channels.
     * 
     * @param device The current device.
     * @param outName The name of the drop down.
     * @param currentVal Current value of the drop down to go.
     * @return String containing drop down
     */
    private String renderChannelSelect(Device device, String outName, String currentVal)
    {
        // Lists system variables first, as "AppEvent.<name>", then the channels of every device.
        // Channels of devices other than the active one get a device prefix, e.g. channel "rpm" on
        // device "ecu2" becomes "ecu2.rpm". The option whose text equals currentVal exactly is
        // marked selected.
        StringBuilder buf = new StringBuilder();

        buf.append("<select name=\"").append(outName).append("\" id=\"").append(outName).append("\">\n");
        
        // first emit available system var channels
        for(String name : CollectionUtil.toList(SystemVariables.getInstance().getNames()))
        {
            // Names with spaces are left out, since the renderer splits conditions on spaces and
            // such a name would break the simple-form match.
            if(!name.contains(" "))
            {
                // Compared in prefixed form because stored conditions refer to system variables as
                // "AppEvent.<name>".
                if(("AppEvent." + name).equals(currentVal))
                {
                    buf.append("<option value=\"AppEvent.").append(name).append("\" selected>AppEvent.").append(name).append("</option>\n");                    
                }
                else
                {
                    buf.append("<option value=\"AppEvent.").append(name).append("\">AppEvent.").append(name).append("</option>\n");
                }
            }
        }

        // then emit the channels of every device
        for(String devName : ConfigManager.getInstance().getDeviceNames())
        {
            Device dev = ConfigManager.getInstance().getDevice(devName);
            
            for(String channelId : CollectionUtil.toList(dev.getChannelNames()))
            {
                // include device name
                if(!dev.getName().equals(device.getName()))
                {
                    channelId = dev.getName() + "." + channelId;
                }
                                
                if(!channelId.contains(" "))
                {                
                    if(channelId.equals(currentVal))
                    {
                        buf.append("<option value=\"" + channelId + "\" selected>").append(channelId).append("</option>\n");
                    }
                    else
                    {
                        buf.append("<option value=\"" + channelId + "\">").append(channelId).append("</option>\n");                    
                    }
                }
            }
        }

        buf.append("</select>");
        return buf.toString();
    }
    
    /**
     * Renders log file information.
     * 
     * @param projectName - Name of the project log files live under.
     * @return String of HTML containing data log information.
     */
    private String renderLogFiles(String projectName)
    {
        StringBuilder buf = new StringBuilder();

        // With no projectName the current project is used; if there is none, only a link to
        // project management is returned.
        if(projectName == null || projectName.isEmpty())
        {
            if(Project.getCurrent() == null)
            {
                buf.append("<strong>No Project Open!</strong><br><br>");
                buf.append("<a href=\"?pageId=").append("project");
                buf.append("\">Go to Project Management</a>");
                return buf.toString();
            }
            else
            {
                projectName = Project.getCurrent().getName();
            }
        }

        // project directory does not exist
        File logDir = new File(AppPaths.getProjectsDir(), projectName + "/" + Project.LOG_DIR_NAME);
        // A name that is not a single directory component is reported the same way as a missing
        // directory, so the path stays one level below the projects directory.
        if(!isSingleDirName(projectName) || logDir.exists() == false)
        {
            buf.append("<strong>Log file directory does not exist!</strong><br>");
            buf.append(escapeHtml(logDir.getAbsolutePath()));
            buf.append("<br><br>");
            buf.append("<a href=\"?pageId=").append(DataLoggingPage.pageId);
            buf.append("\">Return</a><br><br>");
            
            return buf.toString();            
        }

        // Lists only files accepted by LogFileFilter, in the order listFiles returns them.
        File[] logfiles = logDir.listFiles(new LogFileFilter(this));
        buf.append("<h3>Log Files for Project: ").append(escapeHtml(projectName)).append("</h3><br>");

        buf.append("<table>");            
        for(File f : logfiles)
        {   
            buf.append("<tr><td valight=\"left\">\n");
            buf.append("<a href=\"/Download?action=").append(LogDownloadHandler.downloadAction);
            // Both query values are URL-encoded as UTF-8 and the visible file name is
            // HTML-escaped; the parameter names come from LogDownloadHandler so the download side
            // reads them back.
            buf.append("&").append(LogDownloadHandler.projectNameParam).append("=").append(URLEncoder.encode(projectName, StandardCharsets.UTF_8));
            buf.append("&").append(LogDownloadHandler.logFileNameParam).append("=").append(URLEncoder.encode(f.getName(), StandardCharsets.UTF_8));
            buf.append("\">").append(escapeHtml(f.getName())).append("</a><br>");
            buf.append("</td><td valign=\"left\">");
            // Sizes are formatted by StringUtil.formatBytes.
            buf.append(StringUtil.formatBytes(f.length()));
            buf.append("</td></tr>\n");
        }
        buf.append("</table>");
        
        buf.append("<br><br><a href=\"?pageId=").append(DataLoggingPage.pageId).append("\">Return</a>");

        return buf.toString();
    }

    /**
     * Checks that a project name denotes a single directory below the projects directory.
     */
    private static boolean isSingleDirName(String name)
    {
        // File.getName returns the last path component, so "a/b" gives "b" and is rejected while
        // "proj" passes; "." and ".." are excluded explicitly.
        return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
    }

    /**
     * Replaces &, <, >, double quote and single quote with entities and copies every other
     * character. A null argument throws NullPointerException, so callers pass property lookups
     * that have defaults.
     */
    private static String escapeHtml(String s)
    {
        StringBuilder out = new StringBuilder(s.length());
        for(char c : s.toCharArray())
        {
            switch(c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
