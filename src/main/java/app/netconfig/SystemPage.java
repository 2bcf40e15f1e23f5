/*
 * Renders the system page and its two script editors. render first handles a saveScript post by
 * writing the after-startup or before-shutdown shell script. It then either returns the editScript
 * template for an edit action or fills the system template with a message, desktop and terminal
 * links, an update or update-check link, and a table of platform facts. The public static strings
 * name the template placeholders and action values, so templates and forms must use the same text.
 * systemInfoTable gathers each fact in its own try block, so one failing probe drops only its own
 * row.
 */
package app.netconfig;

import app.AppController;
import app.startup.AppInfo;

import files.FileUtil;

import app.pin.PlatformInfo;
import app.pin.PlatformRegistry;

import config.AppPaths;
import config.AppProperties;

import util.AppLog;
import util.Platform;
import util.ProcessUtil;
import util.StringUtil;

import R.HttpResponses;

import com.pi4j.system.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public class SystemPage implements Page {
    public static String pageId = "system";
    /**
     * Placeholders replaced in system.html.
     */
    public static String startDesktopManagerKey = "$StartDesktopManager";
    public static String openTerminalKey = "$OpenTerminal";
    public static String systemStatusKey = "$SystemStatus";
    public static String softwareUpdatesKey = "$SoftwareUpdates";
    /**
     * Placeholders replaced in editScript.html; the scriptType value placed there tells a later
     * save which file to write.
     */
    public static String scriptContentKey = "$ScriptContent";
    public static String scriptTypeKey = "$ScriptType";
    public static String instructionsKey = "$Instructions";
    public static String titleKey = "$Title";
    /**
     * The action value that triggers the save branch of render.
     */
    public static String saveScriptAction = "saveScript";

    /**
     * Script type values compared in the save branch and placed into the edit form; the edit
     * actions pick which script the editor opens.
     */
    public static String afterStartupType = "afterStartup";
    public static String beforeShutdownType = "beforeShutdown";
    public static String editAfterStartAction = "editAfterStart";
    public static String editBeforeShutdownAction = "editBeforeShutdown";

    /**
     * Help text inserted into the editor as markup, so its <br> tags render.
     */
    public static String afterStartupHelp = "This script will be run after the dashboard is fully up and running.<br>" +
            "This allows you to avoid starting services not required for displaying dash information, but then starting them here in a lazy fashion.";

    /**
     * Built once when the class loads, from AppInfo.appName.
     */
    public static String beforeShutdownHelp = "When using " + AppInfo.appName + " to manage power management, this script will be run before " + AppInfo.appName +" shuts down the OS " +
            "cleanly and instructs the power supply to cut power.<br>" +
            "This script can be used to disable services on shutdown to make bootup faster.";

    @Override
    public String getId() {
        return pageId;
    }

    @Override
    public String getTitle() {
        return "System";
    }

    @Override
    public String render(String pageId, Properties httpRequestParams, boolean connected) throws IOException {
        // Messages from the save branch; they are shown ahead of any message carried by the
        // request.
        String userMessage = "";
        //Handle Actions
        String action = httpRequestParams.getProperty("action", "");
        if(action.equals(saveScriptAction)) {
            //Handle save
            String scriptType = httpRequestParams.getProperty("scriptType", "");
            String content = httpRequestParams.getProperty("scriptContent", "");
            // On hosts other than Windows a missing #!/bin/sh line is added so the file runs as a
            // shell script; the check sees the raw text, so a submitted "#!/bin/sh\r\n" first line
            // is not doubled.
            if(!Platform.isWindows() && !content.startsWith("#!/bin/sh")) {
                content = "#!/bin/sh\n" + content;
            }
            // Browsers submit textarea line breaks as CRLF, which a shell would read as part of
            // each command, e.g. "echo hi\r\n" on Linux ends up stored as "#!/bin/sh\necho hi\n".
            content = StringUtil.replace(content, "\r\n", "\n");

            if (scriptType.equals(afterStartupType)) {
                //Write it to disk
                File scriptFile = AppPaths.getAfterStartScript();
                try {
                    // After writing, the file is marked executable; any exception becomes a
                    // message with its text instead of failing the page.
                    FileUtil.write(scriptFile, content.getBytes());
                    scriptFile.setExecutable(true);
                    userMessage += "After start script saved.<br>";
                } catch (Exception e) {
                    userMessage +=  "Failed to save after start script!<br>Error: " + e.getLocalizedMessage() + "<br>";
                }
            } else if (scriptType.equals(beforeShutdownType)) {
                //Write it to disk
                File scriptFile = AppPaths.getBeforeShutdownScript();
                try {
                    FileUtil.write(scriptFile, content.getBytes());
                    scriptFile.setExecutable(true);
                    userMessage +=  "Before shutdown script saved.<br>";
                } catch (Exception e) {
                    userMessage +=  "Failed to save before shutdown script!<br>Error: " + e.getLocalizedMessage() + "<br>";
                }
            } else {
                // A missing or unknown scriptType writes no file.
                userMessage +=  "scriptType is a required parameter.<br>\n";
            }
        }

        // Edit actions return the filled editor directly, so the system template below is never
        // built for them.
        if (action.equals(editAfterStartAction)) {
            String template = TemplateLoader.readTemplate("editScript.html");
            //Read File
            String scriptContent = "";
            File scriptFile = AppPaths.getAfterStartScript();
            // A missing script opens an empty editor; a read error shows the path and error in the
            // editor in place of the script.
            if (scriptFile.exists()) {
                try {
                    scriptContent = new String(FileUtil.readBytes(scriptFile));
                } catch (Exception e) {
                    scriptContent = "Unable to read file!\n" + scriptFile.getAbsolutePath() + "\nError: " + e.getLocalizedMessage();
                }
            }

            // The script text is escaped so it shows literally inside the form, while the help
            // text is inserted unescaped so its markup renders.
            return StringUtil.replaceVariable(
                    StringUtil.replaceVariable(
                            StringUtil.replaceVariable(
                                    StringUtil.replaceVariable(
                                            template,
                                            scriptTypeKey,
                                            afterStartupType),
                                    scriptContentKey,
                                    StringUtil.escapeHtml(scriptContent)),
                            instructionsKey,
                            afterStartupHelp),
                    titleKey,
                    "Edit After Startup Script");

        } else if (action.equals(editBeforeShutdownAction)) {
            // Same steps as the after-startup editor, but for the before-shutdown script and its
            // help text.
            String template = TemplateLoader.readTemplate("editScript.html");
            //Read File
            String scriptContent = "";
            File scriptFile = AppPaths.getBeforeShutdownScript();
            if (scriptFile.exists()) {
                try {
                    scriptContent = new String(FileUtil.readBytes(scriptFile));
                } catch (Exception e) {
                    scriptContent = "Unable to read file!\n" + scriptFile.getAbsolutePath() + "\nError: " + e.getLocalizedMessage();
                }
            }

            return StringUtil.replaceVariable(
                    StringUtil.replaceVariable(
                            StringUtil.replaceVariable(
                                    StringUtil.replaceVariable(
                                            template,
                                            scriptTypeKey,
                                            beforeShutdownType),
                                    scriptContentKey,
                                    StringUtil.escapeHtml(scriptContent)),
                            instructionsKey,
                            beforeShutdownHelp),
                    titleKey,
                    "Edit Before Shutdown Script");
        }

        String rContent = TemplateLoader.readTemplate("system.html");
        String appNameVer = AppInfo.appName + " " + AppProperties.version;
        // The literal text AppName in the template is replaced with the name and version, using a
        // plain replace rather than a $ variable.
        rContent = StringUtil.replace(rContent, "AppName", appNameVer);

        // The update check sends its line breaks as <br>, so these alone are kept.
        String requestMessage = StringUtil.replace(StringUtil.escapeHtml(httpRequestParams.getProperty("userMessage", "")), "&lt;br&gt;", "<br>");

        // The update notice is added only when the request brought no message of its own.
        boolean updateAvail = AppController.getInstance().getUpdateManager().isUpdateAvailable();
        if (requestMessage.isEmpty() && updateAvail) {
            requestMessage = requestMessage + appNameVer + "<br>Update Available, click below to update.";
        }

        // Save-branch messages come first, followed by the request or update message.
        rContent = StringUtil.replaceVariable(rContent, "$UserMessage", userMessage + requestMessage);

        //LXPanel Option
        if (Platform.isRaspberryPi() && !ProcessUtil.isRunning("lxpanel")) {
            String reponse = "<a href=\"/system?action=startLxPanel\">Start LXPanel</a><br> ";
            rContent = StringUtil.replaceVariable(rContent, startDesktopManagerKey, reponse);

        } else {
            rContent = StringUtil.replaceVariable(rContent, startDesktopManagerKey, "");
        }

        // The parameter named by HttpResponses.successRedirectParam sends the browser back to this
        // page once the /system action completes.
        String terminalStr = "<a href=\"/system?action=startTerminal&" + HttpResponses.successRedirectParam + "=/index.html?pageId=system&1\">Start a Terminal</a><br>";
        rContent = StringUtil.replaceVariable(rContent, openTerminalKey, terminalStr);

        // With an update pending the link runs updateNow; otherwise it offers checkForUpdates.
        if (updateAvail) {
            rContent = StringUtil.replaceVariable(rContent, softwareUpdatesKey, "<a href=\"/system?action=updateNow&" + HttpResponses.successRedirectParam + "=/index.html?pageId=system&1\">Update " + appNameVer + " Now</a><br>\n");
        } else {
            rContent = StringUtil.replaceVariable(rContent, softwareUpdatesKey, "<a href=\"/system?action=checkForUpdates&" + HttpResponses.successRedirectParam + "=/index.html?pageId=system&1\">Check for " + appNameVer + " software updates</a><br>");
        }

        rContent = StringUtil.replaceVariable(rContent, systemStatusKey, systemInfoTable());

        rContent = StringUtil.replaceVariable(rContent, "$UserMessage", userMessage);

        return rContent;
	}

    /**
     * Builds an HTML table of platform, hardware, runtime and network facts, skipping any row
     * whose probe throws.
     */
    private String systemInfoTable() {
        StringBuilder respValue = new StringBuilder();
        String platformName = "Unknown";

        // The first registered platform name is used, or Unknown when none is registered; if
        // getPlatform then returns null, the Platform row throws and is skipped with a warning.
        if(PlatformRegistry.getInstance().getPlatformNames().size() > 0) {
            platformName = PlatformRegistry.getInstance().getPlatformNames().get(0);
        }

        PlatformInfo info = PlatformRegistry.getInstance().getPlatform(platformName);

        respValue.append("<table>\n");
        String key = "";
        // key is set before each probe so the warning names the row that failed.
        try {
            key = AppInfo.appName + " version:";
            String val = AppInfo.appVersion;
            appendRow(respValue, key, val);
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key);
        }

        try {
            key = "Platform:";
            appendRow(respValue, key, info.getDefaultAttribute());
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key);
        }

        try {
            key = "CPU Architecture:";
            appendRow(respValue, key, SystemInfo.getCpuArchitecture());
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key);
        }

        try {
            key = "CPU Temperature:";
            // Appending empty text turns the numeric reading into a string for appendRow.
            appendRow(respValue, key, SystemInfo.getCpuTemperature() + "");
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            key = "Serial Number:";
            appendRow(respValue, key, SystemInfo.getSerial());
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            key = "Total RAM:";
            appendRow(respValue, key, StringUtil.formatBytes(SystemInfo.getMemoryTotal()));
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            key = "Used RAM:";
            appendRow(respValue, key, StringUtil.formatBytes(SystemInfo.getMemoryUsed()));
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }


        try {
            key = "Free RAM:";
            appendRow(respValue, key, StringUtil.formatBytes(SystemInfo.getMemoryFree()));
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            key = "Clock Frequency:";
            // The Hz reading is divided by 1_000_000 to show MHz, e.g. 1_200_000_000 shows as 1200
            // MHz.
            appendRow(respValue, key, SystemInfo.getClockFrequencyArm() / 1_000_000 + " MHz");
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            key = "Core Frequency:";
            appendRow(respValue, key, SystemInfo.getClockFrequencyCore() / 1_000_000 + " MHz");
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            key = "Java Vendor:";
            appendRow(respValue, key, SystemInfo.getJavaVendor() );
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            key = "Java Version:";
            appendRow(respValue, key, SystemInfo.getJavaVersion() );
        } catch (Exception e) {
            AppLog.warn("Failed to get: " + key + ", reason: " + e.getLocalizedMessage());
        }

        try {
            // Only non-loopback IPv4 addresses are listed, detected by a 4-byte raw address, one
            // row per address labelled with its interface, e.g. "IP Address (eth0)".
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while(ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                try {
                    // A failure on one interface skips its remaining addresses but not the other
                    // interfaces.
                    for (InetAddress iaddress : Collections.list(iface.getInetAddresses())) {
                        if (!iaddress.isLoopbackAddress() && iaddress.getAddress().length == 4) {
                            key = "IP Address (" + iface.getName() + ")";
                            appendRow(respValue, key, iaddress.getHostAddress());
                        }
                    }
                } catch (Exception e) {
                    AppLog.warn("Failed to get: " + key);
                }
            }
        } catch (SocketException e) {

        }
        // If the interface list can't be read, the SocketException is ignored and the table closes
        // without address rows.
        respValue.append("</table>");
        return respValue.toString();
    }

    /**
     * Appends one two-column row with the key right-aligned and the value left-aligned.
     */
    private void appendRow(StringBuilder respValue, String key, String val) {
        respValue.append("<tr><td align=\"right\">");
        respValue.append(key);
        respValue.append("</td><td align=\"left\">");
        respValue.append(val);
        respValue.append("</td>\n</tr>\n");
    }
}
