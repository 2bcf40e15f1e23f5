/*
 * Renders the HTML page that lists, creates, edits, saves and deletes the user actions held in
 * ActionRegistry, driven by the "action" request parameter. A "save" request builds a UserAction
 * from the form fields and checks it with validateAction. When the check passes, the action is
 * saved and the request falls through to the list. When it fails, the action is switched to the
 * new or edit form, which redisplays the submitted values together with the accumulated
 * userMessage. The new and edit forms fill editAction.html through buildEditForm, which decides
 * which trigger and reset mode to show by parsing the stored expressions; buildChannelSelect and
 * buildTargetActionSelect supply its dropdowns. Requests that are not from a browser only get a
 * static local template.
 */
package app.netconfig;

import app.core.Device;
import app.core.ConfigManager;
import app.core.ExpressionParser;
import app.core.SystemVariables;

import expression.InvalidExpressionException;

import util.NumberUtil;
import util.CollectionUtil;
import util.StringUtil;

import action.TargetAction;
import action.TargetActionRegistry;
import action.ValidationException;

import app.i18n.Translator;

import useraction.UserAction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import registry.ActionRegistry;

public class ActionManagementPage implements Page {
	/**
	 * Mode names match the values of the triggerMode and resetMode form fields: Basic negates the
	 * trigger, Simple joins "channel operator value", Timed resets after a number of milliseconds,
	 * and any other value is taken as a free expression.
	 */
	public static String MODE_BASIC = "Basic";
	public static String MODE_SIMPLE = "Simple";
	public static String MODE_EXPRESSION = "Expression";
	public static String MODE_TIMED = "Timed";
	/**
	 * Parsed when the resetTime field is absent, so a timed reset without a value becomes 0 ms.
	 */
	static String DEFAULT_RESET_TIME = "0";

	/**
	 * Form field names of the two channel dropdowns; buildChannelSelect uses them as the select
	 * name, so a submitted form returns them under these keys.
	 */
	public static String TRIGGER_CHANNEL_SELECTOR = "triggerChannelSelector";
	public static String RESET_CHANNEL_SELECTOR = "resetChannelSelector";
	/**
	 * Values of the "action" request parameter; the edit and delete links built in
	 * appendActionTable send them back to this page.
	 */
	public static String ACTION_EDIT = "editAction";
	public static String ACTION_DELETE = "deleteAction";
	public static String ACTION_NEW = "newAction";
	public static String PARAM_ACTION_NAME = "actionName";
	
	/**
	 * Template tokens that are replaced with generated HTML.
	 */
	public static String TRIGGER_CHANNEL_PLACEHOLDER = "$TriggerChannelSelect";
	public static String RESET_CHANNEL_PLACEHOLDER = "$ResetChannelSelect";
	public static String TRIGGERED_ACTION_LIST_PLACEHOLDER = "$TriggeredActionList";
	public static String ACTION_NAME_PLACEHOLDER = "$ActionNameInput";
	
	@Override
	public String getId() {
		return "actionManagement";
	}

	@Override
	public String getTitle() {
		return "Action Management";
	}

	@Override
	public String render(final String pageId, final Properties allRequestParameters, boolean isBrowser) {
		StringBuilder sb = new StringBuilder();
		// A non-browser request returns the local template unchanged, and no request parameters
		// are processed.
		if(!isBrowser) {
			try {
				sb.append(TemplateLoader.readTemplate("actionManagementLocal.html"));
				return sb.toString();
			} catch (IOException ex) {
				Logger.getLogger(ActionManagementPage.class.getName()).log(Level.SEVERE, "Error loading local Action Management template", ex);
				sb.append("Unable to load template actionManagementLocal.html. Error: ").append(ex.getLocalizedMessage());
				return sb.toString();
			}
		}

		// A missing action becomes "", which matches no branch and ends in the plain list.
		String action = allRequestParameters.getProperty("action", "");
		// The incoming message is escaped because it is echoed into the page; messages added later
		// carry their own <br> markup and are not escaped as a whole.
		String userMessage = escapeHtml(allRequestParameters.getProperty("userMessage", ""));
		
		ActionRegistry registry = ActionRegistry.getInstance();
		// ta carries across the branches below: after a failed save it still holds the submitted
		// values, so the new or edit form shows those values rather than the registry copy.
		UserAction ta = null;
		if(action.equals("save")) {
			String actionName = allRequestParameters.getProperty(PARAM_ACTION_NAME);
			if(actionName == null) {
				userMessage = userMessage + PARAM_ACTION_NAME + " is a required parameter.<br>";
				// The edit branch then finds the name still missing and returns only the
				// required-parameter text.
				action = ACTION_EDIT;
			} else {
				//Attempt to load existing action if it exists, it's ok if not, will create one:
				ta = registry.get(actionName);
				// A known name makes the save replace that entry; an unknown one starts a fresh
				// UserAction.
				if(ta == null) {
					ta = new UserAction();
				}

				// ta is already non-null here, so the edit branch shows a form for this blank
				// action instead of looking it up.
				if(actionName.isEmpty()) {
					userMessage = userMessage + "Action Name is required.<br>";
					action = ACTION_EDIT;
				} else {

					ta.setName(actionName);
					// An unchecked checkbox is not submitted, hence the "false" default.
					ta.setEnabled(Boolean.parseBoolean(allRequestParameters.getProperty("actionEnabled", "false")));

					ta.setTargetAction(allRequestParameters.getProperty("targetAction", ""));

					String triggerMode = allRequestParameters.getProperty("triggerMode", MODE_SIMPLE);
					if(triggerMode.equals(MODE_SIMPLE)) {
						// Simple mode joins three fields with single spaces, e.g. "rpm", ">",
						// "6000" gives "rpm > 6000"; buildEditForm splits on spaces to recognise
						// this shape again.
						String triggerExpression = allRequestParameters.getProperty(TRIGGER_CHANNEL_SELECTOR, "") + ' ' +
							allRequestParameters.getProperty("triggerCondition", "") + ' ' +
							allRequestParameters.getProperty("triggerSimpleValue", "");
						ta.setTriggerExpression(triggerExpression);
					} else {
						ta.setTriggerExpression(allRequestParameters.getProperty("triggerExpression", ""));
					}

					String resetMode = allRequestParameters.getProperty("resetMode", MODE_BASIC);
					boolean resetTimeValid = true;
					if(resetMode.equals(MODE_BASIC)) {
						// Basic reset is the negated trigger, e.g. "!(rpm > 6000)"; buildEditForm
						// detects Basic mode by comparing against exactly this string. Every
						// non-timed mode stores -1 as the reset time.
						ta.setResetExpression("!(" + ta.getTriggerExpression() + ')');
						ta.setResetTime(-1);
					} else if(resetMode.equals(MODE_SIMPLE)) {
						String resetExpression = allRequestParameters.getProperty(RESET_CHANNEL_SELECTOR, "") + ' ' +
							allRequestParameters.getProperty("resetCondition", "") + ' ' +
							allRequestParameters.getProperty("resetSimpleValue", "");
						ta.setResetExpression(resetExpression);
						ta.setResetTime(-1);
					} else if(resetMode.equals(MODE_TIMED)) {
						//Reset time specified in MS
						int resetTime = 0;
						// A non-integer keeps resetTime at 0 and clears resetTimeValid, so the
						// save is skipped. Validation still runs, so expression errors are
						// reported in the same pass.
						try {
							resetTime = Integer.parseInt(allRequestParameters.getProperty("resetTime", DEFAULT_RESET_TIME));
						} catch(Exception ex) {
							userMessage = userMessage + "Invalid reset time: '" + escapeHtml(allRequestParameters.getProperty("resetTime", DEFAULT_RESET_TIME)) + "', should be an integer in Milliseconds.<br>";
							resetTimeValid = false;
						}
						ta.setResetTime(resetTime);
						//Placeholder reset expression:
						ta.setResetExpression("Reset after " + resetTime + " ms");
					} else {
						ta.setResetExpression(allRequestParameters.getProperty("resetExpression", ""));
						ta.setResetTime(-1);
					}

					// Expressions are parsed against the active device.
					Device currentDevice = ConfigManager.getInstance().getActiveDevice();
					try {
						validateAction(currentDevice, ta);
						// The action is saved only when validation passes and the reset time
						// parsed; otherwise the edit form is shown again with the message.
						if(resetTimeValid) {
							registry.save(ta);
						} else {
							action = ACTION_EDIT;
						}
					} catch(ValidationException vex) {
						// A bad name sends the user to the new form, whose name field is an
						// editable text input; the edit form shows the name as fixed text, so it
						// could not be corrected there.
						if(StringUtil.containsSpecialCharacters(ta.getName())) {
							userMessage = userMessage + "Trigger Name cannot contain spaces.<br>";
							action = ACTION_NEW;
						} else if(ta.getName().contains(" ")) {
							action = ACTION_NEW;
						} else {
							action = ACTION_EDIT;
						}
						userMessage = userMessage + vex.getLocalizedMessage();
					}
				}
			}
		}

		// ta is null here only on a fresh "new" request; after a failed save it holds the
		// submitted action.
		if(action.equals(ACTION_NEW)) {
			try {
				String template = TemplateLoader.readTemplate("editAction.html");

				Device currentDevice = ConfigManager.getInstance().getActiveDevice();
				if(ta == null) {
					ta = new UserAction();

					ta.setName("myActionTrigger");

					// The sample expressions depend on the active device's channels: rpm is tried
					// first, then tps. If neither channel exists, the expressions keep the
					// UserAction defaults.
					if(currentDevice.getChannel("rpm") != null) {
						ta.setTriggerExpression("rpm > 6000");
						ta.setResetExpression("!(rpm > 6000)");
					} else if(currentDevice.getChannel("tps") != null) {
						ta.setTriggerExpression("tps > 90");
						ta.setResetExpression("!(tps > 90)");
					}
					ta.setEnabled(true);
				}

				template = StringUtil.replace(template, ACTION_NAME_PLACEHOLDER, "<input type=\"text\" name=\"actionName\" id=\"actionName\" size=\"30\" value=\"" + escapeHtml(ta.getName()) + "\">");

				template = buildEditForm(currentDevice, ta, template);
				// $UserMessage survives buildEditForm, because its final cleanup strips only
				// $trigger… and $reset… tokens.
				template = StringUtil.replace(template, "$UserMessage", userMessage);
				return template;
			} catch (IOException ex) {
				Logger.getLogger(ActionManagementPage.class.getName()).log(Level.SEVERE, "Failed to load editAction.html", ex);
				sb.append("Unable to load template editAction.html. Error: ").append(ex.getLocalizedMessage());
				return sb.toString();
			}
		}

		if(action.equals(ACTION_EDIT)) {
			try {

				// The name comes from the request rather than from ta; after a failed save the two
				// agree.
				String actionName = allRequestParameters.getProperty(PARAM_ACTION_NAME);

				if(actionName == null) {
					sb.append(PARAM_ACTION_NAME).append(" is a required parameter.");
					return sb.toString();
				}
				
				// ta is non-null when a save just failed, so the submitted values are shown
				// instead of the stored ones.
				if(ta == null) {
					//Not already loaded, so load it here:
					ta = registry.get(actionName);
				}

				if(ta == null) {
					userMessage = userMessage + "User Action " + escapeHtml(actionName) + " not found, cannot edit.<br>";
					return sb.append(userMessage).toString();
				}

				String template = TemplateLoader.readTemplate("editAction.html");

				// Edit mode prints the name as text plus a hidden field, so a save from this form
				// always reuses the same name.
				template = StringUtil.replace(template, ACTION_NAME_PLACEHOLDER, escapeHtml(actionName) + "<input type=\"hidden\" name=\"" + PARAM_ACTION_NAME + "\" value=\"" + escapeHtml(actionName) + "\">");
				
				Device currentDevice = ConfigManager.getInstance().getActiveDevice();
				template = buildEditForm(currentDevice, ta, template);
				template = StringUtil.replace(template, "$UserMessage", userMessage);
				return template;
			} catch (IOException ex) {
				Logger.getLogger(ActionManagementPage.class.getName()).log(Level.SEVERE, "Failed to load editAction.html", ex);
				sb.append("Unable to load template editAction.html. Error: ").append(ex.getLocalizedMessage());
				return sb.toString();
			}
		}
		
		// After the delete, control falls through to the list, which already reflects the removal.
		if(action.equals(ACTION_DELETE)) {
			String actionName = allRequestParameters.getProperty(PARAM_ACTION_NAME);
			if(actionName == null) {
				userMessage = userMessage + "Unable to delete action, " + PARAM_ACTION_NAME + " is a required parameter.<br>\n";
			} else {
				registry.delete(actionName);
				userMessage = userMessage + "Deleted action: " + escapeHtml(actionName);
			}
		}

		//List out all existing triggers:
		StringBuilder listBuffer = appendActionTable(sb);

		// If the list template cannot be read, the bare table is returned with the error text
		// appended.
		try {
			String template = TemplateLoader.readTemplate("actionManagement.html");
			template = StringUtil.replace(template, TRIGGERED_ACTION_LIST_PLACEHOLDER, listBuffer.toString());
			template = StringUtil.replace(template, "$UserMessage", userMessage);
			return template;
		} catch (IOException ex) {
			Logger.getLogger(ActionManagementPage.class.getName()).log(Level.SEVERE, null, ex);
			listBuffer.append(ex.getLocalizedMessage());
		}

		return listBuffer.toString();
	}

	/**
	 * Appends a header row to the given builder, then one row per registry entry, and returns the
	 * same builder. Names are HTML-escaped in the cells and URL-encoded in the links.
	 */
	private StringBuilder appendActionTable(StringBuilder sb) {
		ActionRegistry registry = ActionRegistry.getInstance();
		sb.append("<center><table class=\"bordered\"><tr class=\"bordered\"><th class=\"bordered\"> </th><th class=\"bordered\">Name</th><th class=\"bordered\">Trigger Expression</th><th class=\"bordered\">Reset Expression</th><th class=\"bordered\">Target Action</th></th>\n");
		List<UserAction> actions = registry.getAll();
		for(UserAction ta : actions) {
			sb.append("<tr class=\"bordered\"><td class=\"bordered\">");
			// The bulb image shows the enabled flag: green when enabled, red when not.
			if(ta.isEnabled()) {
				sb.append("<img alt=\"Valid State\" title=\"Action Trigger Enabled\" src=\"images/greenBulb.png\">");
			} else {
				sb.append("<img alt=\"Invalid State!\" title=\"Action Trigger Not Enabled\" src=\"images/redBulb.png\">");
			}
			sb.append("</td>");
			sb.append("<td class=\"bordered\">").append(escapeHtml(ta.getName())).append("</td>");
			sb.append("<td class=\"bordered\">").append(escapeHtml(ta.getTriggerExpression())).append("</td>");
			sb.append("<td class=\"bordered\">").append(escapeHtml(ta.getResetExpression())).append("</td>");
			sb.append("<td class=\"bordered\">").append(escapeHtml(ta.getTargetAction())).append("</td>");
			sb.append("<td class=\"bordered\">");
			// The links point back to this page with action=editAction or deleteAction. The name
			// is URL-encoded so that spaces or "&" in it cannot break the query string.
			sb.append("<a href=\"/index.html?").append("pageId").append("=").append("actionManagement").append("&").append("action").append("=").append(ACTION_EDIT).append("&").append(PARAM_ACTION_NAME).append("=").append(urlEncode(ta.getName())).append("\">" +
					"<img alt=\"Edit\" title=\"Edit\" src=\"images/edit.png\"></a>");
			sb.append("&nbsp;&nbsp;<a href=\"/index.html?").append("pageId").append("=").append("actionManagement").append("&").append("action").append("=").append(ACTION_DELETE).append("&").append(PARAM_ACTION_NAME).append("=").append(urlEncode(ta.getName())).append("\">" +
					"<img alt=\"Delete\" title=\"Delete\" src=\"images/delete.png\"></a>");
			sb.append("</td></tr>\n");
		}
		sb.append("</table></center>");
		return sb;
	}

	private String urlEncode(String str) {
		try {
			// The Java platform always supports UTF-8, so the fallback to the platform-default
			// single-argument encode is not expected to run.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return URLEncoder.encode(str);
		}
	}

	/**
	 * Replaces the five HTML-special characters so text cannot open a tag or close a quoted
	 * attribute, e.g. a<b "c" becomes a&lt;b &quot;c&quot;. Null is returned as null, which
	 * StringBuilder.append writes as "null".
	 */
	private static String escapeHtml(String str) {
		if(str == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch(c) {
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
	 * Fills the editAction.html placeholders from ta. It chooses which trigger mode (simple or
	 * expression) and which reset mode (timed, basic, simple or advanced) is checked, and then
	 * removes every remaining $trigger… or $reset… token, so placeholders of the modes not shown
	 * never reach the browser.
	 */
	private String buildEditForm(Device device, UserAction ta, String template) {
		//Populate trigger menu:
		String triggerExpression = ta.getTriggerExpression();
		template = StringUtil.replace(template, "$triggerExpressionValue", escapeHtml(triggerExpression));
		
		//Populate target action menu:
		template = StringUtil.replace(template, "$targetActionSelector", buildTargetActionSelect(ta.getTargetAction()));

		template = StringUtil.replace(template, "$enabledChecked", ta.isEnabled() ? "checked" : "");
		
		//Populate the trigger selector:
		String [] expressionTokens = triggerExpression.split(" ");
		if(expressionTokens.length == 3 &&
			(expressionTokens[1].equals("<") || expressionTokens[1].equals("=") || expressionTokens[1].equals(">")) &&
				NumberUtil.isNumber(expressionTokens[2])) {

			String channel = expressionTokens[0].trim();
			//Load up the simple mode:
			template = StringUtil.replace(template, "$triggerSimpleSelect", "checked");
			template = StringUtil.replace(template, "$triggerExpressionSelect", "");

			//Build the channel select
			template = StringUtil.replace(template, TRIGGER_CHANNEL_PLACEHOLDER, buildChannelSelect(device, TRIGGER_CHANNEL_SELECTOR, channel));

			template = StringUtil.replace(template, "$triggerGtSelect", expressionTokens[1].equals(">") ? "selected" : "");
			template = StringUtil.replace(template, "$triggerEqSelect", expressionTokens[1].equals("=") ? "selected" : "");
			template = StringUtil.replace(template, "$triggerLtSelect", expressionTokens[1].equals("<") ? "selected" : "");

			template = StringUtil.replace(template, "$triggerSimpleValue", expressionTokens[2]);
		} else {
			//Expression mode:
			template = StringUtil.replace(template, "$triggerSimpleSelect", "");
			template = StringUtil.replace(template, "$triggerExpressionSelect", "checked");
			//Selected channel from the menu is nothing:
			template = StringUtil.replace(template, TRIGGER_CHANNEL_PLACEHOLDER, buildChannelSelect(device, TRIGGER_CHANNEL_SELECTOR, ""));
		}

		String resetExpression = ta.getResetExpression();
		expressionTokens = resetExpression.split(" ");
		// Timed is checked first, because the stored reset text of a timed reset is only a label
		// and must not be matched as another mode.
		if(ta.isTimedReset()) {
			template = StringUtil.replace(template, "$resetBasicSelect", "");
			template = StringUtil.replace(template, "$resetSimpleSelect", "");
			template = StringUtil.replace(template, "$resetExpressionSelect", "");
			template = StringUtil.replace(template, "$resetTimedSelect", "checked");
			template = StringUtil.replace(template, "$resetTimedValue", "" + ta.getResetTime());
			template = StringUtil.replace(template, "$resetExpressionValue", escapeHtml(resetExpression));

			template = StringUtil.replace(template, "$resetSimpleValue", "");
			// The reset channel dropdown is still filled, with nothing selected, so the form stays
			// complete if the user switches modes.
			template = StringUtil.replace(template, RESET_CHANNEL_PLACEHOLDER, buildChannelSelect(device, RESET_CHANNEL_SELECTOR, ""));
		} else if(resetExpression.equals("!(" + triggerExpression + ')')) {
			//Basic mode
			template = StringUtil.replace(template, "$resetBasicSelect", "checked");
			template = StringUtil.replace(template, "$resetSimpleSelect", "");
			template = StringUtil.replace(template, "$resetExpressionSelect", "");

			//No channel is selected in basic mode:
			template = StringUtil.replace(template, RESET_CHANNEL_PLACEHOLDER, buildChannelSelect(device, RESET_CHANNEL_SELECTOR, ""));
			template = StringUtil.replace(template, "$resetExpressionValue", escapeHtml(resetExpression));
			template = StringUtil.replace(template, "$resetTimedSelect", "");
			template = StringUtil.replace(template, "$resetTimedValue", "");
		} else if(expressionTokens.length == 3 &&
				(expressionTokens[1].equals("<") || expressionTokens[1].equals("=") || expressionTokens[1].equals(">")) &&
						NumberUtil.isNumber(expressionTokens[2])) {
			//Simple mode
			String channel = expressionTokens[0].trim();
			//Load up the simple mode:
			template = StringUtil.replace(template, "$resetBasicSelect", "");
			// Simple reset uses the same three-token test as the trigger.
			template = StringUtil.replace(template, "$resetSimpleSelect", "checked");
			template = StringUtil.replace(template, "$resetExpressionSelect", "");
			template = StringUtil.replace(template, "$resetTimedSelect", "");

			//Build the channel select
			template = StringUtil.replace(template, RESET_CHANNEL_PLACEHOLDER, buildChannelSelect(device, RESET_CHANNEL_SELECTOR, channel));

			template = StringUtil.replace(template, "$resetGtSelect", expressionTokens[1].equals(">") ? "selected" : "");
			template = StringUtil.replace(template, "$resetEqSelect", expressionTokens[1].equals("=") ? "selected" : "");
			template = StringUtil.replace(template, "$resetLtSelect", expressionTokens[1].equals("<") ? "selected" : "");

			template = StringUtil.replace(template, "$resetSimpleValue", expressionTokens[2]);
			template = StringUtil.replace(template, "$resetExpressionValue", escapeHtml(resetExpression));
			template = StringUtil.replace(template, "$resetTimedValue", "");
		} else {
			//Advanced mode:
			template = StringUtil.replace(template, "$resetBasicSelect", "");
			template = StringUtil.replace(template, "$resetSimpleSelect", "");
			// Any reset that is not timed, basic or simple is shown in the free expression field.
			template = StringUtil.replace(template, "$resetExpressionSelect", "checked");
			template = StringUtil.replace(template, "$resetTimedSelect", "");

			template = StringUtil.replace(template, RESET_CHANNEL_PLACEHOLDER, buildChannelSelect(device, RESET_CHANNEL_SELECTOR, ""));

			template = StringUtil.replace(template, "$resetExpressionValue", escapeHtml(resetExpression));
			template = StringUtil.replace(template, "$resetTimedValue", "");
		}

		// Placeholders of the modes not shown are left empty.
		return template.replaceAll("\\$(trigger|reset)[A-Za-z]+", "");
	}
	
	/**
	 * Builds a channel dropdown listing system variables first, as "AppEvent.<name>", followed by
	 * the channels of every configured device. Channels of devices other than the active one are
	 * prefixed with that device's name, e.g. "OtherDevice.rpm". Names containing spaces are
	 * skipped, since the simple-mode check splits expressions on spaces. The selected option is
	 * the one whose full value equals selectedChannel.
	 */
	private String buildChannelSelect(Device device, String selectName, String selectedChannel) {
		StringBuilder sb = new StringBuilder();
		sb.append("<select name=\"").append(selectName).append("\" id=\"").append(selectName).append("\">\n");

		//Add the system vars options to the list:
		List<String> channelNames = CollectionUtil.sortedCopy(SystemVariables.getInstance().getNames());
		for(String name : channelNames) {
			if(name.contains(" ")) {
				continue;
			}
			// The comparison includes the prefix because option values carry it.
			if(("AppEvent." + name).equals(selectedChannel)) {
				sb.append("<option value=\"AppEvent.").append(escapeHtml(name)).append("\" selected>AppEvent.").append(escapeHtml(name)).append("</option>\n");
			} else {
				sb.append("<option value=\"AppEvent.").append(escapeHtml(name)).append("\">AppEvent.").append(escapeHtml(name)).append("</option>\n");
			}
		}

		List<String> deviceIds = ConfigManager.getInstance().getDeviceNames();
		for(String id : deviceIds) {
			Device targetDevice = ConfigManager.getInstance().getDevice(id);
			List<String> allChannels = CollectionUtil.sortedCopy(targetDevice.getChannelNames());
			for(String channelName : allChannels) {
				// Channels of the active device keep their bare names, matching what the
				// simple-mode parser extracts from "rpm > 6000".
				if(!targetDevice.getName().equals(device.getName())) {
					//Prefix any non-local channel with the other device's name:
					channelName = targetDevice.getName() + '.' + channelName;
				}
				if(channelName.contains(" ")) {
					continue;
				}
				if(channelName.equals(selectedChannel)) {
					sb.append("<option value=\"" + escapeHtml(channelName) + "\" selected>").append(escapeHtml(channelName)).append("</option>\n");
				} else {
					sb.append("<option value=\"" + escapeHtml(channelName) + "\">").append(escapeHtml(channelName)).append("</option>\n");
				}
			}
		}

		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Lists the registry's target actions that pass TargetActionFilter, sorted by label ignoring
	 * case. Each option shows the label and submits getValue(), and the option equal to
	 * selectedTarget is marked selected.
	 */
	private String buildTargetActionSelect(String selectedTarget) {
		StringBuilder sb = new StringBuilder();
		sb.append("<select name=\"").append("targetAction").append("\" id=\"").append("targetAction").append("\">\n");

		SystemVariables.getInstance().getNames();

		//Translate the action list into labeled options:
		List<TargetAction> actions = TargetActionRegistry.getInstance().getTargetActions(new TargetActionFilter());
		Collections.sort(actions, new TargetActionComparator());
		for(TargetAction ta : actions) {
			if(ta.getValue().equals(selectedTarget)) {
				sb.append("<option value=\"" + escapeHtml(ta.getValue()) + "\" selected>").append(escapeHtml(ta.getLabel())).append("</option>\n");
			} else {
				sb.append("<option value=\"" + escapeHtml(ta.getValue()) + "\">").append(escapeHtml(ta.getLabel())).append("</option>\n");
			}
		}

		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Collects every problem into one HTML string separated by <br>, so the user sees all errors
	 * at once, and throws ValidationException only when that string is non-empty. It checks the
	 * name, then parses the trigger expression and the reset expression against currentDevice.
	 */
	public void validateAction(Device currentDevice, UserAction actionDef) throws ValidationException {
		String error = "";
		if(actionDef.getName() == null || actionDef.getName().trim().isEmpty()) {
			error += Translator.translate("Name is required.") + "<br>";
		}
		if(StringUtil.containsSpecialCharacters(actionDef.getName()) || actionDef.getName().contains(" ")) {
			error = error + Translator.translate("Name cannot contain special characters!") + "<br>";
		}

		try {
			ExpressionParser.parse(actionDef.getTriggerExpression(), currentDevice);
		} catch (InvalidExpressionException ex) {
			error += Translator.translate("Invalid Trigger Expression") + ":" + escapeHtml(actionDef.getTriggerExpression()) + "<br>";
			// Parser detail is added only when the exception carries a non-empty message.
			if(ex.getMessage() != null && !ex.getMessage().isEmpty()) {
				error += "     Err: " + escapeHtml(Translator.translate(ex.getLocalizedMessage())) + "<br>";
			}
		}
		// A timed reset stores only a label such as "Reset after 500 ms", so its reset expression
		// is not parsed.
		if(!actionDef.isTimedReset()) {
			try {
				ExpressionParser.parse(actionDef.getResetExpression(), currentDevice);
			} catch (InvalidExpressionException ex) {
				error += Translator.translate("Invalid Reset Expression") + ":" + escapeHtml(actionDef.getResetExpression()) + "<br>";
				if(ex.getMessage() != null && !ex.getMessage().isEmpty()) {
					error += "     Err: " + escapeHtml(Translator.translate(ex.getLocalizedMessage())) + "<br>";
				}
			}
		}

		if(!error.isEmpty()) {
			throw new ValidationException(error);
		}
	}
}
