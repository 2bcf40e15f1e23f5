package action;

/**
 * Something the application can do when a user action fires: its value is what a user action
 * stores, its label what the lists show.
 */
public class TargetAction {
	private final String value;
	private final String label;
	private final boolean hidden;
	private final Runnable runner;

	public TargetAction(String value, String label, boolean hidden, Runnable runner) {
		this.value = value;
		this.label = label;
		this.hidden = hidden;
		this.runner = runner;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void execute() {
		runner.run();
	}
}
