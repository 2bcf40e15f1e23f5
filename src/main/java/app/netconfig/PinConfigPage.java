/*
 * Builds the pin-management web page as one HTML string. render works in two phases: it first
 * applies any change named by the "action" property (reinitialize IO, save provisioning, save,
 * delete or restore a function instance) and collects HTML-escaped feedback in a message. It then
 * picks a view from the same action: the pin assignment table, a settings editor for one function
 * instance, or the default summary of the GPIO provider and every function's instances. Editor
 * fields named "SETTING_" plus a setting name, and links carrying pageId, action, functionName and
 * instanceId, all lead back into render. Platform lookups always use the first registered platform
 * name and its first variant.
 */
package app.netconfig;

import app.pin.ConfigValidator;
import app.pin.DefaultPlatformInfo;
import app.pin.GpioManager;
import app.pin.PinDescriptor;
import app.pin.PinFilter;
import app.pin.PinFunction;
import app.pin.PinFunctionException;
import app.pin.PinFunctionInstance;
import app.pin.PinFunctionRegistry;
import app.pin.PinOption;
import app.pin.PlatformInfo;
import app.pin.PlatformRegistry;

import app.settings.Setting;
import app.settings.SettingException;

import util.AppLog;
import util.StringUtil;

import com.efiAnalytics.iopins.config.PinFunctionConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no fields, so every request reads and changes state only through the GpioManager,
 * PinFunctionRegistry and PlatformRegistry singletons.
 */
public class PinConfigPage implements Page {

	@Override
	public String getId() {
		// This id is also written into every link and hidden pageId input built below, so changing
		// it here alone would send those requests elsewhere.
		return "pinConfig";
	}

	@Override
	public String getTitle() {
		return "Pin Management";
	}

	@Override
	public String render(String pageId, Properties pageProperties, boolean tooltipsSupported) throws IOException {

		// A missing action becomes "", which matches no branch in either phase, so the page falls
		// through to the default summary view.
		String action = pageProperties.getProperty("action", "");
		String message = "";

		if (action.equals("reinitializePinFunctions")) {
			GpioManager.getInstance().reinitialize();

		} else if (action.equals("saveProvisioning")) {
			for (String paramName : pageProperties.stringPropertyNames()) {
				if (paramName.startsWith("GPIO")) {
					//TODO: Store GpioProvider assignment.

				}
			}
			// Provisioning is saved whatever GPIO parameters were posted, because the loop above
			// stores nothing yet.
			GpioManager.getInstance().saveProvisioning();

		} else if (action.equals("saveFunction")) {
			String functionName = pageProperties.getProperty("functionName");
			String instanceId = pageProperties.getProperty("instanceId");

			try {
				// If the lookup throws, control jumps to the PinFunctionException handler at the
				// bottom, action stays "saveFunction", and the default summary view is drawn with
				// the error message.
				PinFunctionInstance pfi = PinFunctionRegistry.getInstance().getFunctionInstance(functionName, instanceId);
				boolean setFailed = false;
				// Only parameters posted by the editor's SETTING_ inputs are applied; the prefix
				// is stripped, so "SETTING_Pin" sets "Pin". A failing setting does not stop the
				// loop, so every bad field is reported in one pass.
				for (String paramName : pageProperties.stringPropertyNames()) {
					if (paramName.startsWith("SETTING_")) {
						String paramValue = pageProperties.getProperty(paramName);
						String settingName = StringUtil.replace(paramName, "SETTING_", "");
						try {
							pfi.setSetting(settingName, paramValue);
						} catch (SettingException e) {
							message = message + "Setting Error: " + htmlEscape(e.getLocalizedMessage()) + "<br>\n";
							setFailed = true;
						}
					}
				}

				try {
					// Validation runs even after a failed set so its error joins the message too;
					// saving happens only when no set failed and validate did not throw.
					pfi.validate();
					if (!setFailed) {
						// The instance is stored first and provisioning saved after it, so the
						// provisioning save sees the updated function.
						GpioManager.getInstance().saveFunction(pfi);
						GpioManager.getInstance().saveProvisioning();
						message = message + htmlEscape(pfi.getTypeName()) + " - " + htmlEscape(pfi.getName()) + " updated<br>\n" + htmlEscape(pfi
							.describe()) + "<br>\n" + "Changes will take effect upon reinitializing IO.<br>\n";
					}

				} catch (SettingException e) {
					message = message + "Setting Error: " + htmlEscape(e.getLocalizedMessage()) + "<br>\n";
					setFailed = true;
				}

				//Something was not valid, go back to editing.
				if (setFailed) {
					// Changing action here makes the view phase below redraw the editor, and
					// instanceId is reset to the instance's own name so the editor reopens that
					// instance.
					action = "editFunction";
					pageProperties.setProperty("instanceId", pfi.getName());
				}

			} catch (PinFunctionException e) {
				message = message + "Failed to get instance of function: " + htmlEscape(e.getLocalizedMessage()) + "<br>\n";
			}
		} else if (action.equals("deleteFunction")) {
			String functionName = pageProperties.getProperty("functionName");
			String instanceName = pageProperties.getProperty("instanceId");
			// Checks run in order and stop at the first problem, so a request missing both
			// parameters reports only functionName.
			if (functionName == null) {
				message = message + "Missing required Parameter: functionName" + "<br>";
			} else if (instanceName == null) {
				message = message + "Missing required Parameter: instanceId" + "<br>";
			} else if (PinFunctionRegistry.getInstance().getFunction(functionName) == null) {
				message = message + "No PinFunction found for: " + htmlEscape(functionName) + "<br>";
			} else if (!PinFunctionRegistry.getInstance().hasFunctionInstance(functionName, instanceName)) {
				message = message + "No instance of " + htmlEscape(instanceName) + " found as function " + htmlEscape(functionName) + "<br>";
			} else {
				PinFunctionRegistry.getInstance().deleteFunctionInstance(functionName, instanceName);
				// The Undo link sends the same names back with action restoreFunction; both are
				// URL-encoded because instance names may hold characters that are not allowed in a
				// query string.
				message += htmlEscape(instanceName) + " Deleted. <a href=\"/index.html?"
					+ "pageId" + "=" + "pinConfig" + "&"
					+ "action" + "=" + "restoreFunction" + "&"
					+ "functionName" + "=" + urlEncode(functionName) + "&"
					+ "instanceId" + "=" + urlEncode(instanceName)
					+ "\">" + "( Undo? )" + "</a><br>\n";
				//TODO: future probably not apply immediately, but instead mark for deletion.
				GpioManager.getInstance().saveProvisioning();
			}

		} else if (action.equals("restoreFunction")) {
			String functionName = pageProperties.getProperty("functionName");
			String instanceName = pageProperties.getProperty("instanceId");

			if (functionName == null) {
				message = message + "Missing required Parameter: functionName" + "<br>";
			} else if (instanceName == null) {
				message = message + "Missing required Parameter: instanceId" + "<br>";
			} else {
				// Provisioning is saved only when the registry reports a successful restore;
				// otherwise nothing is written.
				if(PinFunctionRegistry.getInstance().restoreFunction(functionName, instanceName)) {
					message += htmlEscape(instanceName) + " Restored." + "<br>";
					GpioManager.getInstance().saveProvisioning();
				} else {
					message = message + "Unable to restore " + htmlEscape(instanceName) + "." + "<br>";
				}
			}

		}

		// The template's $platformSelector placeholder is filled with an empty string; its
		// $UserMessage placeholder is filled only at the end, once every message is known.
		String template = TemplateLoader.readTemplate("pinNoPlatform.html");

		String platformSelector = "";
		String body = StringUtil.replace(template, "$platformSelector", platformSelector);

		//Build the body according to the action selected
		if (action.equals("editProvisioning")) {

			// Shows the pins of the first platform and its first variant.
			body += buildPinAssignmentTable(getPlatformName(), getDefaultFunctionName());

		} else if (action.equals("editFunction")) {

			String functionName = pageProperties.getProperty("functionName");
			String instanceId = pageProperties.getProperty("instanceId");

			// Unlike the change phase, this reports both missing parameters in a single message.
			if (functionName == null || instanceId == null) {
				message = message + "Missing required Parameters: functionName and instanceId<br>";

			} else if (PinFunctionRegistry.getInstance().getFunction(functionName) == null) {
				message = message + "No PinFunction found for: " + htmlEscape(functionName) + "<br>";

			} else if (!PinFunctionRegistry.getInstance().hasFunctionConfig(functionName)) {
				message = message + "No PinFunction configuration found for: " + htmlEscape(functionName) + ":" + htmlEscape(instanceId) + "<br>";

			} else {

				try {
					PinFunction p = PinFunctionRegistry.getInstance().getFunction(functionName);
					// A PinFunctionException here is shown inside the body, not in the user
					// message.
					PinFunctionInstance instance = p.getInstance(instanceId);
					body += buildFunctionEditor(getPlatformName(), getDefaultFunctionName(), p, instance, tooltipsSupported);

				} catch (PinFunctionException e) {
					body += "Error getting Function: " + htmlEscape(functionName) + ":" + htmlEscape(instanceId) + "<br>" + htmlEscape(e
						.getLocalizedMessage()) + "<br>";
				}
			}

		} else if (action.equals("createFunction")) {

			String functionName = pageProperties.getProperty("functionName");

			if (functionName == null) {
				body += "Missing required Parameter: functionName";

			} else if (PinFunctionRegistry.getInstance().getFunction(functionName) == null) {
				body += "No PinFunction found for: " + htmlEscape(functionName);

			} else {
				PinFunction p = PinFunctionRegistry.getInstance().getFunction(functionName);
				// Passing null tells buildFunctionEditor to create a fresh instance, so the editor
				// starts with a new, unsaved instance whose save posts back as saveFunction.
				body += buildFunctionEditor(getPlatformName(), getDefaultFunctionName(), p, null, tooltipsSupported);
			}

		} else {
			// Default view, used for an empty or unknown action and after most change actions.
			PlatformInfo gpioProvider = getGpioProvider();

			body += "<h3>GPIO Provider</h3>" + gpioProvider.getAttribute("PlatformName");
			// Exception and UnsatisfiedLinkError are caught separately because an Error is not an
			// Exception; either way the page still renders with an error line.
			try {
				body += "<br>Hardware: " + gpioProvider.getAttribute("HardwareModel") + "<br>\n";

			} catch (Exception e) {
				body += "<strong>Error initializing GPIO!</strong><br>" + e.getLocalizedMessage();
				AppLog.logException(e);
			} catch (UnsatisfiedLinkError e) {
				body += "<strong>Error initializing GPIO!</strong><br>UnsatisfiedLinkError: Could not load library on this platform.";
				e.printStackTrace();
			}

			body += "<h3>Pin Configuration</h3>";
			body += "<a href=\"/index.html?pageId=pinConfig&action=editProvisioning\">View Enabled Pins</a><br>\n";

			// Shown while GpioManager reports pending changes, with a link that asks the system
			// page to restart the app and come back here.
			if (GpioManager.getInstance().isRestartRequired()) {
				body += "<br><strong>Changes require restart to take effect</strong><br>";
				body += "<a href=\"/system?action=restartApp&successRedirect=index.html?pageId=pinConfig\">Reinitialize Now</a><br>";
			}

			body += buildFunctionList(tooltipsSupported);

		}

		// The message gets a trailing break and replaces $UserMessage wherever it appears in the
		// body, so messages from both phases reach the template text.
		return StringUtil.replace(body, "$UserMessage", message + "<br>");
	}

	/**
	 * Uses the first registered platform name; when none is registered it falls back to a
	 * DefaultPlatformInfo, so callers get a provider object even with an empty registry.
	 */
	private PlatformInfo getGpioProvider() {
		PlatformInfo gpioProvider = null;
		List<String> gpp = PlatformRegistry.getInstance().getPlatformNames();
		if (gpp.size() > 0) {
			String initializedGPProvider = gpp.get(0);
			gpioProvider = PlatformRegistry.getInstance().getPlatform(initializedGPProvider);
		} else {
			gpioProvider = new DefaultPlatformInfo();
		}

		return gpioProvider;
	}

	/**
	 * With no platforms registered, the fallback text itself is returned and then used as a
	 * platform name by getDefaultFunctionName and the pin table lookups.
	 */
	private String getPlatformName() {

		String platformName = "No Platforms initialized";
		List<String> gpp = PlatformRegistry.getInstance().getPlatformNames();
		if (gpp.size() > 0) {
			platformName = gpp.get(0);
		}
		return platformName;
	}

	/**
	 * Returns the first variant of the platform chosen by getPlatformName, or "" when it has none.
	 */
	private String getDefaultFunctionName() {
		String defaultFunctionName = "";
		List<String> functions = PlatformRegistry.getInstance().getPlatformVariants(getPlatformName());
		if (functions.size() > 0) {
			defaultFunctionName = functions.get(0);
		}
		return defaultFunctionName;
	}

	/**
	 * Renders one instance's settings form followed by the pin assignment reference; a null pfi is
	 * replaced by a new instance from pinFunction so create and edit share this code.
	 */
	private String buildFunctionEditor(String platformName, String defaultVariant, PinFunction pinFunction,
									   PinFunctionInstance pfi, boolean tooltipsSupported) {
		if (pfi == null) {
			pfi = pinFunction.createInstance();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<h3>")
			.append(pinFunction.getTypeName())
			.append(" - (")
			.append(htmlEscape(pfi.getName()))
			.append(")</h3>\n");

		String helpText = pinFunction.getDescription();
		// Help text counts only when it has non-blank content; tooltipsSupported chooses between a
		// hover tooltip and a plain one-cell table.
		if (helpText != null && !helpText.trim().isEmpty()) {
			//Optional help text declared by the function
			if (tooltipsSupported) {
				sb.append("<div class=\"tooltip\">Help - Function Info\n")
					.append("<span class=\"tooltiptext\">\n")
					.append(helpText);
				sb.append("</div><br><br>\n");
			} else {
				sb.append("<table><tr><td align=\"left\">").append(helpText).append("</td></tr></table>\n");
			}
		}

		// The form sets no action or method, so by HTML rules the browser submits it by GET to the
		// current URL; the hidden inputs below route that request to render as a saveFunction
		// action for this function and instance.
		sb.append("<form name=\"pinFunction\">\n");
		sb.append("<table class=\"bordered\">\n");

		//Loop each setting definition Row
		List<Setting> settings = pinFunction.getSettings();
		// Each setting gets one row: its name, its input from buildSettingInput, and its
		// description when it has one.
		for (Setting sd : settings) {
			sb.append("<tr class=\"bordered\"><th class=\"bordered\">");
			sb.append(sd.getName());
			sb.append("</th><td class=\"bordered\">\n");

			// "Error!" stays in the cell when building the input throws, so one bad setting does
			// not stop the rest of the form.
			String settingHtml = "Error!";
			try {
				settingHtml = buildSettingInput(pfi, sd, tooltipsSupported);
			} catch (SettingException e) {
				Logger.getLogger(PinConfigPage.class.getName()).log(Level.WARNING, "Error getting setting html", e);
			}
			sb.append(settingHtml);
			sb.append("</td><td class=\"bordered\">\n");
			String hv = sd.getDescription();
			if (hv !=null && !hv.isEmpty()){
				sb.append(sd.getDescription());
			}
			sb.append("</td></tr>\n");
		}

		//Close the table
		sb.append("</table>\n");

		//Add Save button
		sb.append("<input type=\"submit\" value=\"Save\">\n");

		//Add hidden inputs
		sb.append("<input type=\"hidden\" name=\"")
			.append("functionName")
			.append("\" value=\"")
			.append(pinFunction.getTypeName())
			.append("\" >\n");
		sb.append("<input type=\"hidden\" name=\"")
			.append("instanceId")
			.append("\" value=\"")
			.append(htmlEscape(pfi.getName()))
			.append("\" >\n");
		sb.append("<input type=\"hidden\" name=\"")
			.append("pageId")
			.append("\" value=\"")
			.append("pinConfig")
			.append("\" >\n");
		sb.append("<input type=\"hidden\" name=\"")
			.append("action")
			.append("\" value=\"")
			.append("saveFunction")
			.append("\" >\n");

		//Close Form
		sb.append("</form>\n");

		//Append Pin Assignment Table
		sb.append("<br>")
			.append(buildPinAssignmentTable(platformName, defaultVariant));

		return sb.toString();
	}

	/**
	 * Lists every registered function with a table of its instances, a status bulb, edit and
	 * delete links, and an Add new link for functions that allow several instances.
	 */
	private String buildFunctionList(boolean tooltipsSupported) {
		String[] functionNames = PinFunctionRegistry.getInstance().getFunctionNames();
		StringBuilder sb = new StringBuilder();

		for (String mName : functionNames) {
			sb.append("<h3>").append(mName).append("</h3>");

			PinFunction function = PinFunctionRegistry.getInstance().getFunction(mName);
			// The loop below can call function.removeInstance, so it iterates over this copy
			// rather than the function's own collection.
			List<PinFunctionInstance> pfis = new ArrayList<>(function.getInstances());
			if (pfis.isEmpty()) {
				sb.append("No configured instances.<br>");
			} else {
				sb.append("<table class=\"bordered\">\n");
				List<Setting> settings = function.getSettings();

				//Add a blank cell on the top left for the status light icon
				sb.append("<tr><td></td>");
				//Table header showing setting declarations
				for (Setting sd : settings) {
					// Settings that isSingleOptionField flags are skipped both here and in each
					// row, which keeps header and value columns aligned.
					if (!ConfigValidator.isSingleOptionField(sd.getName())) {
						sb.append("<th class=\"bordered\">")
							.append(sd.getName())
							.append("</th>");
					}
				}
				sb.append("</th></tr>\n");

				//Row per instance
				for (PinFunctionInstance pfi : pfis) {

					//Icons for status, edit, and delete.
					String errorMessage = null;
					// fixed marks an invalid instance that was removed in the catch blocks below;
					// such an instance gets no row at all.
					boolean fixed = false;
					try {
						// A failed validation removes the instance only when hasMostSettingsSet
						// says enough of it is filled in; otherwise it stays listed with a red
						// bulb and the error in the tooltip.
						pfi.validate();
					} catch (SettingException e) {
						errorMessage = e.getLocalizedMessage();
						//TODO: Find a better way to handle this. Perhaps exception types
						//Move to a trash folder
						if (hasMostSettingsSet(settings, pfi)) {
							function.removeInstance(pfi.getName());
							AppLog.info("Moved invalid PinFunction to trash: " + pfi.getName());
							fixed = true;

						}
					} catch (Exception e) {
						// Any other failure gets a generic message built from describe() but
						// follows the same removal rule.
						errorMessage = pfi.describe() + ", settings are invalid.";
						//Move to a trash folder
						if (hasMostSettingsSet(settings, pfi)) {
							function.removeInstance(pfi.getName());
							AppLog.info("Moved invalid PinFunction to trash: " + pfi.getName());
							fixed = true;

						}
					}

					//Do not show if there was an issue that was resolved by deleting stuff.
					if (!fixed) {

						sb.append("<tr>");
						if (errorMessage == null) {
							sb.append("<td>")
								.append("<img alt=\"Valid State\" title=\"Settings Valid\" src=\"images/greenBulb.png\">")
								.append("</td>");
						} else {
							sb.append("<td>")
								.append("<img alt=\"Invalid State!\" title=\"Invalid Settings! " + htmlEscape(errorMessage) + "\" src=\"images/redBulb.png\">")
								.append("</td>");
						}

						//Add each setting's value
						for (Setting sd : settings) {
							if (!ConfigValidator.isSingleOptionField(sd.getName())) {
								// "Invalid!" is shown when the value cannot be read.
								String value = "Invalid!";
								try {
									value = (String) pfi.getSetting(sd.getName());
								} catch (SettingException e) {
									Logger.getLogger(PinConfigPage.class.getName())
										.log(Level.INFO, "failed to get Setting value", e);
								}
								sb.append("<td class=\"bordered\">")
									.append(htmlEscape(value))
									.append("</td>");
							}
						}
						//Edit/Delete Icons
						sb.append("<td class=\"bordered\">");
						sb.append("<a href=\"/index.html?")
							.append("pageId").append("=").append("pinConfig").append("&")
							.append("action").append("=").append("editFunction").append("&")
							.append("functionName").append("=").append(urlEncode(function.getTypeName())).append("&")
							.append("instanceId").append("=").append(urlEncode(pfi.getName()))
							.append("\">")
							.append("<img alt=\"Edit\" title=\"Edit\" src=\"images/edit.png\">")
							.append("</a>");

						// Delete links, and the Add new link below, appear only for functions that
						// support multiple instances, so a single-instance function can be edited
						// but not removed from this list.
						if (function.supportsMultiple()) {
							sb.append("&nbsp;&nbsp;<a href=\"/index.html?")
								.append("pageId").append("=").append("pinConfig").append("&")
								.append("action").append("=").append("deleteFunction").append("&")
								.append("functionName").append("=").append(urlEncode(function.getTypeName())).append("&")
								.append("instanceId").append("=").append(urlEncode(pfi.getName()))
								.append("\">")
								.append("<img alt=\"Delete\" title=\"Delete\" src=\"images/delete.png\">")
								.append("</a>");
						}

						//End of row
						sb.append("</td></tr>\n");
					}
				}

				sb.append("</table>\n");
			}

			if (function.supportsMultiple()) {
				sb.append("<a href=\"/index.html?")
					.append("pageId").append("=").append("pinConfig").append("&")
					.append("action").append("=").append("createFunction").append("&")
					.append("functionName").append("=").append(function.getTypeName())
					.append("\">Add new</a>");
			}

		}

		return sb.toString();
	}

	/**
	 * Counts settings other than "Function Name" that have a non-null value and returns true when
	 * the count exceeds settings.size() / 3 in integer division. For example, 7 settings give 7 /
	 * 3 = 2, so 3 set values are needed, while 2 settings give 0, so one set value is enough.
	 */
	private boolean hasMostSettingsSet(List<Setting> settings, PinFunctionInstance pfi) {
		int foundSet = 0;
		for (Setting sd : settings) {
			try {
				if (!sd.getName().equals("Function Name")) {
					if (pfi.getSetting(sd.getName()) != null) {
						foundSet++;
					}
				}
			} catch (SettingException e) {
				// A setting that cannot be read simply does not count toward the total.
				e.printStackTrace();
			}
		}
		// Just 1 field is not enough to make this worth saving, 1/3 of the settings seems to be a fair way to tell if it's a corrupt copy of the given function.
		if (foundSet > settings.size() / 3) {
			return true;
		}

		return false;
	}

	/**
	 * Form-encodes with UTF-8, so a space becomes '+' and "a&b" becomes "a%26b"; the catch uses
	 * the platform-default overload only if UTF-8 is reported unsupported.
	 */
	private String urlEncode(String in) {
		try {
			return URLEncoder.encode(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(in);
		}
	}

	/**
	 * Returns null for null input; otherwise it replaces the five HTML-special characters, so a<b
	 * & "c" becomes a&lt;b &amp; &quot;c&quot;, and leaves every other character as is.
	 */
	private String htmlEscape(String in) {
		if (in == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(in.length());
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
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
	 * Builds the pin reference table in one of two layouts, depending on whether the platform and
	 * variant supply pin descriptors. Both layouts place two pins per table row, driven by the
	 * pinNumber counter.
	 */
	private String buildPinAssignmentTable(String platformName, String variant) {
		StringBuilder sb = new StringBuilder();

		try {
			sb.append("<form name=\"editPinFunction\" >");
			PlatformInfo gpioProvider = getGpioProvider();

			sb.append("<br><h3>Pin Assignment Reference</h3>");
			sb.append("<table class=\"bordered\" width=\"600\">\n");
			int pinNumber = 0;

			List<PinDescriptor> descriptors = PlatformRegistry.getInstance().getPinDescriptors(platformName, variant);

			if (descriptors.isEmpty()) {
				// With no platform layout, every known descriptor is listed with a select of its
				// supported modes; a row opens before even pins and closes after odd ones, so pins
				// 0 and 1 share the first row.
				List<PinDescriptor> filteredPds = PlatformRegistry.getInstance().getPinDescriptors((PinFilter) null);
				for (PinDescriptor pin : filteredPds) {
					String function = GpioManager.getInstance().getAssignedFunction(platformName, variant, pin.getName());
					boolean moreThanOnce = GpioManager.getInstance().isAssignedMoreThanOnce(platformName, variant, pin.getName());
					if (pinNumber % 2 == 0) {
						sb.append("<tr>");
					}

					if (moreThanOnce) {
						sb.append("<td class=\"bordered\" align=\"Right\">")
							.append(pin.getName())
							.append("</td><td class=\"bordered\">\n");

					} else {
						sb.append("<td class=\"bordered\" align=\"Right\">")
							.append(pin.getName())
							.append("</td><td class=\"bordered\">\n");
					}

					sb.append("<select name=\"")
						.append(pin.getName())
						.append("\" id=\"")
						.append(pin.getName())
						.append("\">\n");

					EnumSet<PinOption> pinOptions = pin.getSupportedModes();

					// The empty-valued "Unassigned" option is preselected when no function is
					// assigned; otherwise the mode whose name equals the assigned function is
					// preselected.
					if (function.isEmpty()) {
						sb.append("<option value=\"")
							.append("")
							.append("\" selected >")
							.append("Unassigned")
							.append("</option>\n");
					} else {
						sb.append("<option value=\"")
							.append("")
							.append("\">")
							.append("Unassigned")
							.append("</option>\n");
					}

					for (PinOption mo : pinOptions) {
						if (function.equals(mo.getName())) {
							sb.append("<option value=\"")
								.append(mo.getName())
								.append("\" selected >")
								.append(mo.getName())
								.append("</option>\n");
						} else {
							sb.append("<option value=\"")
								.append(mo.getName())
								.append("\">")
								.append(mo.getName())
								.append("</option>\n");
						}
					}

					sb.append("</select></td>\n");

					// Post-increment tests the old value, so after pin 1 the row is closed and
					// pinNumber becomes 2.
					if (pinNumber++ % 2 == 1) {
						sb.append("</tr>\n");
					}
				}
			} else {
				// Platform layout mirrors the header: an even pin fills mode, name and number from
				// the left, the next pin fills number, name and mode and closes the row. With pins
				// 0 and 1 the row reads mode0, name0, 1, 2, name1, mode1.
				sb.append("<tr><th class=\"bordered\">Pin Mode</th>")
					.append("<th class=\"bordered\">Logical Name</th>")
					.append("<th class=\"bordered\" colspan=\"2\">Pin #</th>")
					.append("<th class=\"bordered\">Logical Name</th>")
					.append("<th class=\"bordered\">Pin Mode</th></tr>");

				//Platform supplied pin layout, two pins per row
				Iterator<PinDescriptor> pinIt = descriptors.iterator();
				while (pinIt.hasNext()) {
					PinDescriptor pinDescriptor = pinIt.next();
					String function = GpioManager.getInstance().getAssignedFunction(platformName, variant, pinDescriptor.getName());

					//Handle pin option selector.
					if (pinNumber % 2 == 0) {
						sb.append("<tr>");
					} else {
						sb.append("<td class=\"bordered\">").append(pinNumber + 1).append("</td>");
						if (pinDescriptor.getName() != null) {
							sb.append("<td class=\"bordered\" align=\"Right\">")
								.append(pinDescriptor.getName())
								.append("</td>\n");
						} else {
							sb.append("<td class=\"bordered\" align=\"Right\">&nbsp;</td>\n");
						}
					}

					//Value (dropdown)
					sb.append("<td class=\"bordered\">");
					// Descriptors without a name show their description in place of an assignment.
					if (pinDescriptor.getName() == null || pinDescriptor.getName().isEmpty()) {
						sb.append(pinDescriptor.getDescription());
					} else {
						//1. Indicate if a PinFunction has claimed this pin
						//if the same pin is assigned more than once, indicate conflict or what ever
						GpioManager.getInstance().isPinClaimed(pinDescriptor.getProviderName(), pinDescriptor.getConnectorId(), pinDescriptor.getName());
						if (function == null || function.isEmpty()) {
							sb.append("Unassigned");
						} else {
							// Conflicts are looked up by provider, connector and pin name, while
							// the assigned function above was looked up by platform name and
							// variant.
							if (GpioManager.getInstance().isAssignedMoreThanOnce(pinDescriptor.getProviderName(), pinDescriptor.getConnectorId(), pinDescriptor.getName())) {
								sb.append("<strong>Assigned More Than once</strong>");
							} else {
								sb.append(function);

								PinFunctionConfig pfc = GpioManager.getInstance().getPinFunctionConfig(pinDescriptor.getProviderName(), pinDescriptor.getConnectorId(), pinDescriptor.getName());
								// The instance name is shown only when it differs from the
								// function name; otherwise the function name is shown.
								if (pfc != null) {
									sb.append(" - ");
									if (pfc.getInstanceName() != null && !pfc.getInstanceName().equals(pfc
										.getFunctionName())) {
										sb.append(htmlEscape(pfc.getInstanceName()));
									} else {
										sb.append(pfc.getFunctionName());
									}
								}


							}

						}
					}
					sb.append("</td>");

					if (pinNumber % 2 == 0) {
						//Pin Label
						if (pinDescriptor.getName() != null) {
							sb.append("<td class=\"bordered\" align=\"Left\">")
								.append(pinDescriptor.getName())
								.append("</td>\n");
						} else {
							sb.append("<td class=\"bordered\" align=\"Left\">&nbsp;</td>\n");
						}
						//Pin#
						sb.append("<td class=\"bordered\">").append(pinNumber + 1).append("</td>");
					} else {
						sb.append("</tr>\n");
					}

					pinNumber++;
				}
			}
			sb.append("</table>\n");
			sb.append("</form>\n");

		} catch (Exception e) {
			// Whatever was built before the failure stays in the output, followed by the error
			// text with its newlines turned into breaks.
			sb.append("<strong>Error initializing GPIO!</strong><br>").append(StringUtil
				.replaceAll(e.getLocalizedMessage(), "\n", "<br>\n"));
			AppLog.logException(e);
		} catch (UnsatisfiedLinkError e) {
			sb.append("<strong>Error initializing GPIO!</strong><br>" + "UnsatisfiedLinkError: Could not load library on this platform.");
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Renders the input for one setting according to sd.getType(): types 0 and 4 give a select of
	 * the setting's options, 2 a select of whole numbers from min to max, 1 a text field, 3 a
	 * bounded number or text field, 6 a true/false select, and any other type only the escaped
	 * current value. Every input is named "SETTING_" plus the setting name, which is how the
	 * saveFunction action finds it.
	 */
	private String buildSettingInput(PinFunctionInstance pfi, Setting sd, boolean tooltipsSupported)
		throws SettingException {
		Object value = pfi.getSetting(sd.getName());
		// A null value becomes "" so the toString calls in the branches below cannot fail.
		if (value == null) {
			value = "";
		}
		String settingName = sd.getName();
		if (sd.getType() == 0 || sd.getType() == 4) {
			StringBuilder sb = new StringBuilder();
			sb.append("<select name=\"")
				.append("SETTING_")
				.append(settingName)
				.append("\" id=\"")
				.append("SETTING_")
				.append(settingName)
				.append("\">\n");
			boolean oneIsSelected = false;
			List<Object> options = sd.getOptions();
			for (Object mo : options) {
				// An option is selected when it equals the current value, or when it is the only
				// option, so a single option [A] is selected even when the value is "".
				if (value != null && (mo.equals(value) || options.size() == 1)) {
					sb.append("<option value=\"")
						.append(mo)
						.append("\" selected>")
						.append(mo)
						.append("</option>\n");
					oneIsSelected = true;

				} else {
					sb.append("<option value=\"")
						.append(mo)
						.append("\">")
						.append(mo)
						.append("</option>\n");
				}

			}
			// When no option matched, the current value is appended as an extra selected option so
			// saving does not silently change it; value "X" with options A and B gives A, B and a
			// selected X.
			if (!oneIsSelected) {
				sb.append("<option value=\"")
					.append(htmlEscape(value.toString()))
					.append("\" selected>")
					.append(htmlEscape(value.toString()))
					.append("</option>\n");
			}
			sb.append("</select>\n");
			return sb.toString();
		} else if (sd.getType() == 2) {
			StringBuilder sb = new StringBuilder();
			sb.append("<select name=\"")
				.append("SETTING_")
				.append(settingName)
				.append("\" id=\"")
				.append("SETTING_")
				.append(settingName)
				.append("\">\n");

			// The minimum is truncated to int and each candidate is matched by comparing its
			// decimal string with the current value; min 1 and max 3 give options 1, 2 and 3.
			int lb = (int) sd.getMin();
			for (int i = lb; i <= sd.getMax(); i++) {
				String valueStr = i + "";
				if (value != null && valueStr.equals(value)) {
					sb.append("<option value=\"")
						.append(valueStr)
						.append("\" selected>")
						.append(valueStr)
						.append("</option>\n");

				} else {
					sb.append("<option value=\"")
						.append(valueStr)
						.append("\">")
						.append(valueStr)
						.append("</option>\n");
				}
			}
			sb.append("</select>\n");

			return sb.toString();
		} else if (sd.getType() == 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("<input name=\"")
				.append("SETTING_")
				.append(settingName)
				.append("\" type=\"text\" value=\"")
				.append(htmlEscape(value.toString()))
				.append("\" />");

			return sb.toString();
		} else if (sd.getType() == 3) {
			StringBuilder sb = new StringBuilder();
			sb.append("<input name=\"")
				.append("SETTING_")
				.append(settingName);
			// tooltipsSupported also decides whether the browser gets a number field or a plain
			// text field; min, max and step are written in both cases.
			if (tooltipsSupported) {
				sb.append("\" type=\"number\" value=\"");
			} else {
				sb.append("\" type=\"text\" value=\"");
			}
			sb.append(htmlEscape(value.toString()))
				.append("\" ")
				.append("min=\"")
				.append(sd.getMin())
				.append("\" ")
				.append("max=\"")
				.append(sd.getMax())
				.append("\" ")
				.append("step=\"1\" ")
				.append("/>");

			return sb.toString();
		} else if (sd.getType() == 6) {
			StringBuilder sb = new StringBuilder();
			sb.append("<select name=\"")
				.append("SETTING_")
				.append(settingName)
				.append("\" id=\"")
				.append("SETTING_")
				.append(settingName)
				.append("\">\n");
			// The value is matched against the literal strings "true" and "false"; when neither
			// matches, no option is marked selected and the browser shows the first option,
			// "true".
			String[] options = {"true", "false"};
			for (String mo : options) {
				if (mo.equals(value)) {
					sb.append("<option value=\"").append(mo).append("\" selected>").append(mo).append("</option>\n");

				} else {
					sb.append("<option value=\"").append(mo).append("\">").append(mo).append("</option>\n");
				}
			}
			sb.append("</select>\n");
			return sb.toString();
		} else {
			// Types without a branch are shown as read-only escaped text, so they post no SETTING_
			// field.
			return htmlEscape("" + value);
		}
	}

}
