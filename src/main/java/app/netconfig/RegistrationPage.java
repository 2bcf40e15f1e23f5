/*
 * Shows and processes the registration form. render starts from the registrar's stored details,
 * and on a save action validates and registers the submitted values against a feature-pack name
 * taken from AppProperties.version with the registered and trial flags removed. A successful
 * registration sets the feature key, refreshes the current dashboard and restarts the active
 * device's comm driver; otherwise the failure text is shown. A registered install then sees its
 * details, while an unregistered one sees the form refilled with the latest values.
 */
package app.netconfig;

import app.startup.AppContext;
import app.startup.Registrar;

import com.efiAnalytics.apps.ts.dashboard.Dashboard;

import dashboard.DashboardManager;

import app.core.ConfigManager;
import app.core.Device;
import app.core.SaveException;

import config.AppProperties;
import config.FeatureFlags;

import util.StringUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistrationPage implements Page {
    public static String pageId = "registrationPage";

    @Override
    public String getId() {
        return pageId;
    }

    @Override
    public String getTitle() {
        return "Enter Registration";
    }

    @Override
    public String render(String pageId, Properties requestParams, boolean connected) throws IOException {
        // No default is given here, so action may be null; the save check below guards for that.
        String action = requestParams.getProperty("action");
        boolean isRegistered = AppContext.getInstance().getRegistration().isRegistered();
        StringBuilder builder = new StringBuilder();

        String firstName = AppContext.getInstance().getRegistration().getRegistrar().getFirstName();
        String lastName = AppContext.getInstance().getRegistration().getRegistrar().getLastName();
        String email = AppContext.getInstance().getRegistration().getRegistrar().getEmail();
        String regKey = AppContext.getInstance().getRegistration().getRegistrar().getRegKey();

        // Once registered, the registered flag is stripped from the shared static version string
        // itself, so every later reader of AppProperties.version sees it without the flag.
        if (isRegistered && AppProperties.version.contains(FeatureFlags.registeredFlag)) {
            AppProperties.version = StringUtil.replace(AppProperties.version, FeatureFlags.registeredFlag, "");
        }

        // Both flags are removed and the remainder trimmed, leaving the feature-pack text passed
        // to validate and register.
        String featurePackStr = StringUtil.replace(AppProperties.version, FeatureFlags.registeredFlag, "");
        featurePackStr = StringUtil.replace(featurePackStr, FeatureFlags.trialFlag, "").trim();

        if (action != null && action.equals("save")) {
            firstName = requestParams.getProperty("firstName", "");
            lastName = requestParams.getProperty("lastName", "");
            email = requestParams.getProperty("email", "");
            // The key is upper-cased, so the case the user typed doesn't affect validation.
            regKey = requestParams.getProperty("regKey", "").toUpperCase();
            Registrar registrar = AppContext.getInstance().getRegistration().getRegistrar();

            if(registrar.validate(firstName, lastName, featurePackStr, email, regKey)) {
                String regResp = registrar.register(firstName, lastName, regKey, email, featurePackStr, "");
                // Only the exact reply SUCCESSFUL counts as success; any other reply is appended
                // to the page as is.
                if (regResp.equals("SUCCESSFUL")) {
                    builder.append("<center><strong>Registration Acivated</strong></center><br><br>");
                    // Registration state is re-read after registering, so the actions below and
                    // the final view follow what the registration now reports.
                    isRegistered = AppContext.getInstance().getRegistration().isRegistered();
                    if(isRegistered) {
                        FeatureFlags.getInstance().setKey("FEATURE_KEY_PLACEHOLDER");

                        Dashboard dashboard = DashboardManager.getInstance().getDashboard();
                        if (dashboard != null) {
                            dashboard.refreshRegistrationState();
                        }

                        Device device = ConfigManager.getInstance().getActiveDevice();
                        if(device != null) {
                            try {
                                // Restarting the comm driver lets the device go online now that
                                // registration is active; a SaveException is only logged.
                                device.getCommDriver().start();
                            } catch (SaveException e) {
                                Logger.getLogger(RegistrationPage.class.getName()).log(Level.WARNING, "Failed to fo online", e);
                            }
                        }
                    }
                } else {
                    builder.append(regResp);
                    isRegistered = false;
                }
            } else {
                builder.append("<center><strong>Invalid Registration!</strong></center><br><br>");
                isRegistered = false;
            }

        }

        builder.append("<br>");
        if(isRegistered) {
            builder.append("Registered to: ").append(firstName).append(" ").append(lastName)
                    .append("&lt;").append(email).append("&gt;");
            builder.append("<br><br>");
        } else {
            // The form is refilled with the stored values, or with the submitted ones after a
            // failed save, so the user need not retype them.
            String template = TemplateLoader.readTemplate("register.html");
            template = StringUtil.replaceVariable(template, "$firstName", firstName);
            template = StringUtil.replaceVariable(template, "$lastName", lastName);
            template = StringUtil.replaceVariable(template, "$email", email);
            template = StringUtil.replaceVariable(template, "$regKey", regKey);
            builder.append(template);
        }

        return builder.toString();
    }

}
