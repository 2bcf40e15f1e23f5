package app.startup;

import config.AppProperties;
import errors.ControllerException;
import util.AppLog;

import java.util.Properties;

/**
 * The registered user's Dash Echo licensing: key checks, activation with the licence server and
 * the seats of the valid keys.
 */
public class LicenseInfo {
	public static final String LICENSE_SERVER_PROPERTY = "licenseServer";

	private final LicenseManager manager;

	LicenseInfo(LicenseManager manager) {
		this.manager = manager;
	}

	public String getFirstName() {
		return manager.getRegistrar().getFirstName();
	}

	public String getLastName() {
		return manager.getRegistrar().getLastName();
	}

	public String getEmail() {
		return manager.getRegistrar().getEmail();
	}

	/**
	 * Blank or malformed fields fail, as in Registrar.validate.
	 */
	public boolean validateKey(String firstName, String lastName, String email, String key) {
		return Registrar.fieldsValid(firstName, lastName, email, key);
	}

	/**
	 * The licence server's address, from the licenseServer property.
	 */
	public String getLicenseServer() {
		return AppProperties.getInstance().getString(LICENSE_SERVER_PROPERTY, "http://localhost/license");
	}

	/**
	 * @return SUCCESSFUL when the licence server activates the key (then it is stored), else its
	 *         refusal.
	 */
	public String activate(String firstName, String lastName, String key, String email, String server, String path) {
		Properties reply = manager.ask("activation", firstName, lastName, email, key);
		if (!LicenseManager.SUCCESSFUL.equals(reply.getProperty("status"))) {
			return "Activation failed: " + reply.getProperty("message", "no reply");
		}
		manager.addLicenseKey(key);
		try {
			AppProperties.getInstance().save();
		} catch (ControllerException e) {
			AppLog.logException(e);
		}
		return LicenseManager.SUCCESSFUL;
	}

	public int getSeatCount() {
		int seats = 0;
		for (LicenseKey key : manager.getLicenseKeys()) {
			if (key.isValid()) {
				seats += key.getSeats();
			}
		}
		return seats;
	}
}
