/*
 * Holds one named data log condition of a device: its expression text, a status string and an
 * enabled flag, defaulting to empty text, empty status and disabled; only the name is fixed at
 * construction.
 */
package app.monitor;

/**
 * A data log start or stop condition of a device.
 */
public class LogConfig {
	private final String name;
	private String condition = "";
	private String status = "";
	private boolean enabled = false;

	public LogConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
