package app.startup;

import config.AppProperties;
import licenseserver.LicenseServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The app's registration and its Dash Echo licence keys. Only the licence server confirms a
 * registration or a key: until it does, the app is unregistered and every key is not valid.
 */
public class LicenseManager {
	static final String KEYS_PROPERTY = "dashEchoKeys";
	static final String SUCCESSFUL = "SUCCESSFUL";

	private static LicenseManager instance = null;

	private final Registrar registrar = new Registrar(this);
	private final LicenseInfo licenseInfo = new LicenseInfo(this);
	private boolean registered = false;
	private List<LicenseKey> licenseKeys = null;

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
			instance.revalidate();
		}
		return instance;
	}

	public boolean isRegistered() {
		return registered;
	}

	void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public Registrar getRegistrar() {
		return registrar;
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * Asks the licence server again about the stored registration and keys.
	 */
	public synchronized void revalidate() {
		registered = !registrar.getRegKey().isEmpty()
				&& SUCCESSFUL.equals(ask("registration check", registrar.getFirstName(), registrar.getLastName(),
						registrar.getEmail(), registrar.getRegKey()).getProperty("status"));
		licenseKeys = null;
	}

	/**
	 * The stored keys, each checked with the licence server when first read.
	 */
	public synchronized List<LicenseKey> getLicenseKeys() {
		if (licenseKeys == null) {
			licenseKeys = new ArrayList<>();
			for (String key : AppProperties.getInstance().getString(KEYS_PROPERTY, "").split(",")) {
				if (!key.trim().isEmpty()) {
					Properties reply = ask("key check", registrar.getFirstName(), registrar.getLastName(),
							registrar.getEmail(), key.trim());
					licenseKeys.add(new LicenseKey(key.trim(), reply));
				}
			}
		}
		return licenseKeys;
	}

	/**
	 * The first valid key, else the first stored key, else null.
	 */
	public LicenseKey getLicenseKey() {
		List<LicenseKey> keys = getLicenseKeys();
		for (LicenseKey key : keys) {
			if (key.isValid()) {
				return key;
			}
		}
		return keys.isEmpty() ? null : keys.get(0);
	}

	synchronized void addLicenseKey(String key) {
		String stored = AppProperties.getInstance().getString(KEYS_PROPERTY, "");
		if (!("," + stored + ",").contains("," + key + ",")) {
			AppProperties.getInstance().setString(KEYS_PROPERTY, stored.isEmpty() ? key : stored + "," + key);
		}
		licenseKeys = null;
	}

	/**
	 * Sends a request to the licence server at the licenseServer property's address; its reply holds
	 * "status" (SUCCESSFUL when it confirms), "message" and, for keys, "seats".
	 */
	Properties ask(String operation, String firstName, String lastName, String email, String key) {
		Properties fields = new Properties();
		fields.setProperty("firstName", firstName);
		fields.setProperty("lastName", lastName);
		fields.setProperty("email", email);
		fields.setProperty("key", key);
		fields.setProperty("product", AppInfo.PRODUCT_ID);
		return LicenseServer.request(licenseInfo.getLicenseServer(), operation, fields);
	}
}
