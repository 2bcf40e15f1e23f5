/*
 * Builds the network settings page. On a "save" action, render first applies the submitted Wi-Fi,
 * port and password changes and collects result notes in userMessage. It then loads the
 * network.html template and fills its placeholders with a Wi-Fi selector, connection info, a
 * passkey field, port and password inputs and those notes. userMessage is instance state shared by
 * render and applySubmittedSettings: it is seeded from the form, appended to during the save and
 * cleared after each render, so each note is shown once.
 */
package app.netconfig;

import app.config.Defaults;
import util.Platform;
import util.StringUtil;
import app.wifi.WifiNetwork;
import app.wifi.WifiScanner;
import config.AppProperties;
import errors.ControllerException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class NetworkConfigPage implements Page {
    /**
     * Holds the most recently rendered page and is rebuilt from the template on every render.
     */
    String pageHtml;
    /**
     * Holds HTML text, and each appended note ends in "<br>".
     */
    String userMessage = "";

    @Override
    public String getId() {
        return "networking";
    }

    @Override
    public String getTitle() {
        return "Network Configuration";
    }

    @Override
    public String render(String pageId, Properties formProperties, boolean isBrowser) throws IOException {
        String action = formProperties.getProperty("action", "");
        // The form-supplied message is escaped here before applySubmittedSettings appends its own
        // notes to it.
        userMessage = escapeHtml(formProperties.getProperty("userMessage", ""));

        // Saving runs before the template is filled, so the page reflects the new state, for
        // example the newly connected SSID.
        if (action.equals("save")) {
            applySubmittedSettings(formProperties);
        }

        pageHtml = TemplateLoader.readTemplate("network.html");
        pageHtml = StringUtil.replace(pageHtml, "$SSIDList", buildSsidList());
        pageHtml = StringUtil.replace(pageHtml, "$CurrentSSID", buildCurrentSsidInfo());
        // The passkey field is always rendered with an empty value.
        pageHtml = StringUtil.replace(pageHtml, "$PassKey", buildPasskeyInput(""));
        pageHtml = StringUtil.replace(pageHtml, "$configPort", buildPortInput(isBrowser));
        pageHtml = StringUtil.replace(pageHtml, "$configPassword", escapeHtml(AppProperties.getInstance().getString(AppProperties.CONFIG_PASSWORD_KEY, "")));
        pageHtml = StringUtil.replace(pageHtml, "$UserMessage", buildUserMessage());

        // Clearing it stops the next render of this instance from repeating the same notes.
        userMessage = "";

        return pageHtml;
    }

    private String buildUserMessage() {
        if (userMessage == null || userMessage.isEmpty()) {
            return "";
        }

        return "\t\t<center>" + userMessage + "</center>\n";
    }

    private String buildPortInput(boolean isBrowser) {
        // The port is stored as a long and narrowed to int, falling back to Defaults.port when no
        // port is stored.
        int port = (int) AppProperties.getInstance().getLong(AppProperties.PORT_PROPERTY, Defaults.port);

        // Browsers get a numeric input and other clients get a plain text input, with the same
        // field name either way.
        if (isBrowser) {
            return "<input type=\"number\" name=\"configPort\" value=\"" + port + "\">";
        }

        return "<input type=\"text\" name=\"configPort\" value=\"" + port + "\">";
    }

    private String buildPasskeyInput(String passkey) {
        // On platforms that hide the passkey, a hidden empty field still sends the passkey
        // parameter.
        if (Platform.isPasskeyHidden()) {
            return "<td></td><td><input type=\"hidden\" name=\"passkey\" value=\"\"</td>";
        }

        return "<td>Passkey</td><td><input type=\"password\" name=\"passkey\" value=\"" + passkey + "\"</td>";
    }

    private String buildCurrentSsidInfo() {
        StringBuilder sb = new StringBuilder();
        String ssid = WifiScanner.getConnectedSsid();

        if (ssid != null && !ssid.isEmpty()) {
            sb.append("Connected to: ").append(escapeHtml(ssid));

            String signal = WifiScanner.getSignalStrength(ssid);

            if (signal != null && !signal.isEmpty()) {
                sb.append("&nbsp; Signal Strength: ").append(signal);
            }
        }

        return sb.toString();
    }

    private String buildSsidList() {
        StringBuilder sb = new StringBuilder();
        // Only the "wlan0" interface is scanned.
        List<WifiNetwork> networks = WifiScanner.scanNetworks("wlan0");
        String connectedSsid = WifiScanner.getConnectedSsid();
        String ssid;

        sb.append("<select name=\"ssid\" id=\"ssid\">\n");

        for (WifiNetwork network : networks) {
            // The label is the escaped SSID, with the signal in parentheses when one is reported,
            // so "Home" with signal "-40" becomes "Home (-40)".
            ssid = network.getSignal() != null && !network.getSignal().isEmpty() ? escapeHtml(network.getSsid()) + " (" + network.getSignal() + ")" : escapeHtml(network.getSsid());

            // The raw SSID is compared with the connected one, and a match becomes the preselected
            // option.
            if (network.getSsid().equals(connectedSsid)) {
                sb.append("<option value=\"").append(escapeHtml(network.getSsid())).append("\" selected>").append(ssid).append("</option>\n");
            }
            else {
                sb.append("<option value=\"").append(escapeHtml(network.getSsid())).append("\">").append(ssid).append("</option>\n");
            }
        }

        sb.append("</select>\n");

        return sb.toString();
    }

    private void applySubmittedSettings(Properties params) {
        String connectedSsid = WifiScanner.getConnectedSsid();
        String ssid = params.getProperty("ssid");
        String passkey = params.getProperty("passkey");

        if (ssid != null) {
            // Nothing happens when the chosen SSID is already connected. An empty choice
            // disconnects, and a failed connect adds no note.
            if (connectedSsid == null || !ssid.equals(connectedSsid)) {
                if (ssid.isEmpty()) {
                    WifiScanner.disconnect();

                    userMessage += "Wi-Fi Disconnected.<br>";
                } else {
                    if (WifiScanner.connect(ssid, passkey)) {
                        userMessage += "Wi-Fi Successfully Connected to " + escapeHtml(ssid) + ".<br>";
                    }
                }
            }
        }

        String configPort = params.getProperty("configPort", "");

        // Validation and saving are skipped when the submitted text equals the stored port written
        // as a decimal string.
        if (!((int) AppProperties.getInstance().getLong(AppProperties.PORT_PROPERTY, Defaults.port) + "").equals(configPort)) {
            try {
                int port = Integer.parseInt(configPort);

                // Out-of-range values are sent to the same catch as non-numeric input, so "70000"
                // produces the invalid-port note.
                if (port < 1 || port > 65535) {
                    throw new NumberFormatException(configPort);
                }

                if (Platform.isLinux()) {
                    // This is only a warning, and the low port is still saved.
                    if (port < 1024) {
                        userMessage += "Warning! To use a Configuration Server Port under 1024 on Linux requires root access.<br>If not started as root, the Configuration server will fail to start.<br>";
                    }
                }

                AppProperties.getInstance().setString(AppProperties.PORT_PROPERTY, configPort);
                userMessage += "Note: New Port will be used after restart.<br>";
            } catch (Exception e) {
                userMessage += "Invalid Configuration Server Port. Must be numeric integer!<br>";
            }
        }

        String configPassword = params.getProperty("configPassword", "");
        String configPasswordSaved = AppProperties.getInstance().getString(AppProperties.CONFIG_PASSWORD_KEY, "");

        // A non-empty new password replaces the stored one, while an empty submission clears a
        // stored password.
        if (!configPassword.isEmpty() && !configPassword.equals(configPasswordSaved)) {
            AppProperties.getInstance().setString(AppProperties.CONFIG_PASSWORD_KEY, configPassword);
            userMessage += "Password updated, it will take effect after restart!<br>";
        }
        else if (configPassword.isEmpty() && !configPassword.equals(configPasswordSaved)) {
            AppProperties.getInstance().setString(AppProperties.CONFIG_PASSWORD_KEY, "");
            userMessage += "Password removed, it will take effect after restart!<br>";
        }

        try {
            // Properties are saved on every save action, even when nothing changed, and a failure
            // is shown as an escaped note.
            AppProperties.getInstance().save();
        } catch (ControllerException e) {
            userMessage += escapeHtml(e.getMessage()) + "<br>";
        }
    }

    // Network names come from the air, so they are escaped before being put into the page.
    private static String escapeHtml(String text) {
        // Null is passed through unchanged.
        if (text == null) {
            return null;
        }

        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
