/*
 * Renders the page that configures the local hub server and manages its license keys. render first
 * applies any license action, adding or revalidating a key. It then applies a posted enabled or
 * disabled choice through the ConnectionManager singleton and collects messages in userMessage
 * along the way. Last, it fills either the licensing template or the main hub template, depending
 * on the sub page taken from pageId or forced by a failed key. injectLicenseKeys supplies the key
 * rows and buildEnabledSelect the ecuHubEnabled dropdown, whose value the next request reads back.
 */
package app.netconfig;

import app.AppController;
import app.startup.AppContext;
import app.startup.AppInfo;
import app.startup.ConnectionManager;
import app.startup.LicenseInfo;
import app.startup.LicenseKey;

import errors.ControllerException;

import app.project.Project;

import util.AppLog;
import util.StringUtil;

import config.AppProperties;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashEchoPage implements Page {

    public DashEchoPage() {
    }
    
    @Override
    public String getId() {
        // render takes any text after the first dot of the passed pageId as a sub page, such as
        // license.
        return "dashEcho";
    }

    @Override
    public String getTitle() {
        return "Dash Echo Configuration";
    }
    
    
    @Override
    public String render(String pageId, Properties params, boolean isBrowser) {

        //initialize a vailable vars
        String userMessage = escapeHtml(params.getProperty("userMessage", ""));
        String action = params.getProperty("action", "");
        
        if (!AppContext.getInstance().getRegistration().isRegistered()) {
            userMessage += "Note: Registration must be entered before Dash Echo Keys.<br>";
        }
        
        //Get the sub page in pageId=ecuHub.pageName, ecuHub
        String subPage = "";
        // For pageId dashEcho.license, subPage becomes license; without a dot it stays empty and
        // the main page is shown.
        if (pageId.contains(".")) {
            subPage = pageId.substring(pageId.indexOf(".") +1);
        }
        
        // Adding a key needs a non-empty newKey and a registered install. The key is checked
        // against the registered first name, last name and email before activate is called with
        // the license server and an empty path.
        if(action.equals("addLicenseKey")) { // add a new key
            //check for a key
            String newKey = params.getProperty("newKey", "");
            if (newKey.isEmpty()) {
                userMessage += "License Key is required to add.<br>";
            } else {
				
                if (!AppContext.getInstance().getRegistration().isRegistered()) {
                    userMessage += AppProperties.PRODUCT_NAME + " must be registered to activate Dash Echo Server<br>";
                } else {                    
                    String fName = AppContext.getInstance().getRegistration().getLicenseInfo().getFirstName();
                    String lName = AppContext.getInstance().getRegistration().getLicenseInfo().getLastName();
                    String email = AppContext.getInstance().getRegistration().getLicenseInfo().getEmail();                        

                    //add the key
                    LicenseInfo licInfo = AppContext.getInstance().getRegistration().getLicenseInfo();
                    
					//if the key and reg info matches, store the key.
                    if (!licInfo.validateKey(fName, lName, email, newKey)) {
                        userMessage += "<center>Invalid License for " + fName + " " +lName+"&lt;" + email + "&gt;</center><br><br>";
                        // A rejected key switches to the license sub page, so the message appears
                        // beside the key form.
                        subPage = "license";
                    } else {                        
						String licServer = licInfo.getLicenseServer();
						String licPath = "";

						String result = licInfo.activate(fName, lName, newKey, email, licServer, licPath);
                        
                        // activate signals success only with the exact string SUCCESSFUL; any
                        // other text is shown to the user as the error and also switches to the
                        // license sub page.
                        if (result.equals("SUCCESSFUL")) {
							userMessage += "<center><strong>"+licInfo.getSeatCount() + " Seat(s) Activated</strong></center><br><br>";
                        } else {
                            userMessage += result + "<br>";
                            subPage = "license";
                        }
                    }
                }
            }
        } else if (action.equals("revalidateLicense")) {
            // Revalidation always lands on the license sub page.
            AppContext.getInstance().getRegistration().revalidate(); //revalidate
            subPage = "license";
        } 
        
        //then apply a change of the enabled setting
        String autoConn = params.getProperty("ecuHubEnabled", null);
        if (autoConn != null) {
            try {
                // parseBoolean gives false for anything except true, ignoring case, and never
                // throws, so the catch only covers failures from the ConnectionManager calls.
                boolean isEcuHubEnabled = Boolean.parseBoolean(autoConn);
                
                //only enable if licensed
                if (ConnectionManager.getInstance().getState() == ConnectionManager.STATE_IDLE) {
                    // In the idle state the hub is shut down, auto-connect is turned off and the
                    // requested value is forced to false.
                    ConnectionManager.getInstance().shutdownHub();
                    userMessage += "Dash Echo not currently licensed<br>";
                    ConnectionManager.getInstance().shutdownHub();
                    ConnectionManager.getInstance().setAutoConnectEnabled(false);
                    isEcuHubEnabled = false;
                }
                // Acts only when the requested state differs from the stored auto-connect flag;
                // requesting true while it is already true does nothing and saves nothing.
                if (isEcuHubEnabled ^ ConnectionManager.getInstance().isAutoConnectEnabled()) {
                    // A connection to another hub blocks any change.
                    if (ConnectionManager.getInstance().isHubConnected()) {
                        userMessage += "Dash Echo server cannot be run when connected to another Dash Echo server<br>";
                    } else if (ConnectionManager.getInstance().getState() == ConnectionManager.STATE_IDLE) {
                        ConnectionManager.getInstance().setAutoConnectEnabled(false);
                    } else {
                        ConnectionManager.getInstance().setAutoConnectEnabled(isEcuHubEnabled);
                        if (isEcuHubEnabled) {
                            //start only when a project is open
                            if (Project.getCurrent() != null) {
                                ConnectionManager.getInstance().startServersIfRunning();
                                userMessage += "Dash Echo Enabled and started<br>";                                            
                            } else {                                        
                                userMessage += "Dash Echo Enabled<br>";                    
                            }
                        } else {
                            ConnectionManager.getInstance().shutdownHub();
                            userMessage += "Dash Echo disabled<br>";
                        }
                    }
                    // AppProperties are saved after any change attempt in this block; a save
                    // failure is only logged.
                    try {            
                        AppProperties.getInstance().save();					
                    } catch (ControllerException e) {
                        Logger.getLogger(PreferencesPage.class.getName()).log(Level.SEVERE, "Failed to save AppProperties..", e);
                    }                    
                }
            } catch (Exception e) {
                AppLog.log("Invalid value for ecuHubEnabled: " + autoConn);
            }
        }
        String htmlText;
        String appName = AppInfo.appName + " " + AppProperties.version;
        try {
            // Both the license sub page and the main page insert userMessage wrapped in strong,
            // then clear it. Both also replace the bare word AppName rather than a $ placeholder.
            if(subPage.equals("license")) {
                htmlText = TemplateLoader.readTemplate("dashEchoLicensing.html");
                if (userMessage == null || userMessage.isEmpty()) {
                    htmlText = StringUtil.replace(htmlText, "$UserMessage", "");
                } else {
                    htmlText = StringUtil.replace(htmlText, "$UserMessage", "<strong>" + userMessage + "</strong><br>");
                    userMessage = "";
                }            
                htmlText = StringUtil.replace(htmlText, "AppName", appName);
                //processLicensing
                htmlText = injectLicenseKeys(htmlText);
            } else {
                htmlText = TemplateLoader.readTemplate("ecuHub.html");
                if (userMessage == null || userMessage.isEmpty()) {
                    htmlText = StringUtil.replace(htmlText, "$UserMessage", "");
                } else {
                    htmlText = StringUtil.replace(htmlText, "$UserMessage", "<strong>" + userMessage + "</strong><br>");
                    userMessage = "";
                }
                htmlText = StringUtil.replace(htmlText, "AppName", appName);
                htmlText = StringUtil.replace(htmlText, "$EcuHubLink", 
                        "<a href=\"https://www.dashvendor.example/products/dash-echo\" target=\"_new\">Acme Motorsport Dash Echo</a>");
                String htmlReplace = buildEnabledSelect(isBrowser);
                htmlText = StringUtil.replace(htmlText, "$ECUHubHTMLSettings", htmlReplace);
                //add license info
                if (Project.getCurrent() == null) {
                    //not started, so just show keys
                    htmlText = StringUtil.replace(htmlText, "$LicensedSeats", AppContext.getInstance().getRegistration().getLicenseKeys().size() + "");
                } else {
                    //started so show actual count
                    htmlText = StringUtil.replace(htmlText, "$LicensedSeats", ConnectionManager.getInstance().getConnectionCount() + "");
                }

                //only add the image for a browser or when the window is wider than 1000
                int screenWidth = AppController.getInstance().getMainFrame().getWidth();
                String imgRow;
                if (!isBrowser && screenWidth <= 1000) {
                    imgRow = "";
                } else {
                    imgRow = "<tr><td colspan=\"2\"><center><img src=\"images/DashEchoServer_sm.png\"></center></td></tr>";
                }
                htmlText = StringUtil.replace(htmlText, "$ImageRow", imgRow);            
            }            
        } catch (IOException ex) {
            Logger.getLogger(DashEchoPage.class.getName()).log(Level.SEVERE, "Unable to load Dash Echo template.", ex);
            htmlText = "Unable to load ecuPage.html\n<br>" + ex.getLocalizedMessage();
        }
        
        return htmlText;
    }
    
    /**
     * Replaces the five HTML-significant characters with entities and copies everything else, so
     * a<b becomes a&lt;b. text must be non-null, which render ensures by defaulting to an empty
     * string.
     */
    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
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

    /**
     * Emits a header row plus one row per stored key: valid keys show key and seats, invalid ones
     * also the validation description. The add-key form from dashEchoAddKey.html is included only
     * when no key is valid, including when there are no keys at all. An unreadable template throws
     * IOException, which render reports inline.
     */
    private String injectLicenseKeys(String htmlText) throws IOException {
        StringBuilder keyRows = new StringBuilder();
        List<LicenseKey> license = AppContext.getInstance().getRegistration().getLicenseKeys();
        boolean addLicense = true;
        if (!license.isEmpty()) {
            keyRows.append("<tr><th align=\"Center\">Status</th><th align=\"Center\">Key</th><th align=\"Center\">Seats</th></tr>");
            for (LicenseKey lk : license) {
                keyRows.append("<tr>");
                if (lk.isValid()) {
                    addLicense = false;
                    keyRows.append("<td align=\"Center\">Valid</td>");
                    keyRows.append("<td align=\"Center\">").append(lk.getKey()).append("</td>");
                    keyRows.append("<td align=\"Center\">").append(lk.getSeats()).append("</td>");
                } else {
                    keyRows.append("<td>Not Valid</td>");
                    keyRows.append("<td>").append(lk.getKey()).append("<br>").append(lk.getValidationResult().getDescription()).append("</td>");
                    keyRows.append("<td>").append(lk.getSeats()).append("</td>");
                }
                keyRows.append("</tr>");
            }
        }
        htmlText = StringUtil.replace(htmlText, "$InstalledLicenseKeys", keyRows.toString());
        if (addLicense) {
            String addKeySection = TemplateLoader.readTemplate("dashEchoAddKey.html");
            htmlText = StringUtil.replace(htmlText, "$AddKey", addKeySection);
        } else {
            htmlText = StringUtil.replace(htmlText, "$AddKey", "");
        }
        return htmlText;
    }

    /**
     * Builds a two-option select named ecuHubEnabled that preselects the current auto-connect
     * flag, so an unchanged submit posts the same value and render's difference check skips it.
     */
    private String buildEnabledSelect(boolean forceImage) {
        //Add a drop down to control autoStart
        StringBuilder output = new StringBuilder();            
        
        boolean isEcuHubEnabled = ConnectionManager.getInstance().isAutoConnectEnabled();
        
        output.append("<td align=\"right\">Dash Echo Enabled</td><td>");
        output.append("<select name=\"").append("ecuHubEnabled").append("\" id=\"").append("ecuHubEnabled").append("\">\n");
        if (isEcuHubEnabled) {
            output.append("<option value=\"").append("true").append("\" selected>").append("Enabled").append("</option>\n");
            output.append("<option value=\"").append("false").append("\" >").append("Disabled").append("</option>\n");
        } else {
            output.append("<option value=\"").append("true").append("\" >").append("Enabled").append("</option>\n");
            output.append("<option value=\"").append("false").append("\" selected>").append("Disabled").append("</option>\n");
        }
        output.append("</select>\n");
        output.append("</td>");

        return output.toString();        
    }
}
