package app.startup;

import config.AppProperties;
import errors.ControllerException;
import util.AppLog;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The registration: the stored name, e-mail and registration key, their field checks, and the
 * request that registers them with the licence server.
 */
public class Registrar {
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	static final Pattern KEY = Pattern.compile("[A-Z0-9]{4,}(-[A-Z0-9]{4,})*");

	private final LicenseManager manager;

	Registrar(LicenseManager manager) {
		this.manager = manager;
	}

	public String getFirstName() {
		return AppProperties.getInstance().getString("regFirstName", "");
	}

	public String getLastName() {
		return AppProperties.getInstance().getString("regLastName", "");
	}

	public String getEmail() {
		return AppProperties.getInstance().getString("regEmail", "");
	}

	public String getRegKey() {
		return AppProperties.getInstance().getString("regKey", "");
	}

	/**
	 * Names must not be blank, the e-mail must have the form name@domain.tld and the key groups of
	 * capital letters and digits joined by dashes.
	 */
	public boolean validate(String firstName, String lastName, String featurePack, String email, String regKey) {
		return fieldsValid(firstName, lastName, email, regKey);
	}

	static boolean fieldsValid(String firstName, String lastName, String email, String key) {
		return firstName != null && !firstName.trim().isEmpty() && lastName != null && !lastName.trim().isEmpty()
				&& email != null && EMAIL.matcher(email.trim()).matches() && key != null && KEY.matcher(key.trim()).matches();
	}

	/**
	 * @return SUCCESSFUL when the licence server registers the fields (then they are stored), else
	 *         its refusal as HTML.
	 */
	public String register(String firstName, String lastName, String regKey, String email, String featurePack, String extra) {
		Properties reply = manager.ask("registration", firstName, lastName, email, regKey);
		if (!LicenseManager.SUCCESSFUL.equals(reply.getProperty("status"))) {
			return "<center><strong>Registration failed: " + reply.getProperty("message", "no reply") + "</strong></center><br><br>";
		}
		AppProperties.getInstance().setString("regFirstName", firstName);
		AppProperties.getInstance().setString("regLastName", lastName);
		AppProperties.getInstance().setString("regEmail", email);
		AppProperties.getInstance().setString("regKey", regKey);
		try {
			AppProperties.getInstance().save();
		} catch (ControllerException e) {
			AppLog.logException(e);
		}
		manager.setRegistered(true);
		return LicenseManager.SUCCESSFUL;
	}
}
