package app.startup;

/**
 * Whether the licence server accepted a key, and its reason.
 */
public class ValidationResult {
	private final boolean valid;
	private final String description;

	ValidationResult(boolean valid, String description) {
		this.valid = valid;
		this.description = description;
	}

	public boolean isValid() {
		return valid;
	}

	public String getDescription() {
		return description;
	}
}
