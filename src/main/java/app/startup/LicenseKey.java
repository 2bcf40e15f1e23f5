/*
 * Keeps one stored key with the licence server's verdict, read once in the constructor from the
 * reply's status, message and seats; its seats count toward features only while that verdict is
 * valid.
 */
package app.startup;

import java.util.Properties;

/**
 * A stored Dash Echo licence key and what the licence server said of it.
 */
public class LicenseKey {
	private final String key;
	private final int seats;
	private final ValidationResult validationResult;

	LicenseKey(String key, Properties serverReply) {
		this.key = key;
		this.validationResult = new ValidationResult(LicenseManager.SUCCESSFUL.equals(serverReply.getProperty("status")),
				serverReply.getProperty("message", ""));
		int count = 0;
		try {
			// A missing seats entry reads as 0, and a non-numeric one leaves count at 0.
			count = Integer.parseInt(serverReply.getProperty("seats", "0"));
		} catch (NumberFormatException e) {
			// no seats
		}
		this.seats = count;
	}

	public String getKey() {
		return key;
	}

	public int getSeats() {
		return seats;
	}

	public boolean isValid() {
		return validationResult.isValid();
	}

	public ValidationResult getValidationResult() {
		return validationResult;
	}

	public LicenseFeatures getFeatures() {
		return new LicenseFeatures(isValid() ? seats : 0);
	}
}
