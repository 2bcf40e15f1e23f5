package useraction;

/**
 * A saved action: when its trigger expression turns true it runs its target action, then waits
 * for its reset expression to turn true (or, with a reset time, for that many milliseconds)
 * before it can fire again.
 */
public class UserAction {
	private String name = "";
	private boolean enabled = false;
	private String targetAction = "";
	private String triggerExpression = "";
	private String resetExpression = "";
	private int resetTime = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTargetAction() {
		return targetAction;
	}

	public void setTargetAction(String targetAction) {
		this.targetAction = targetAction;
	}

	public String getTriggerExpression() {
		return triggerExpression;
	}

	public void setTriggerExpression(String triggerExpression) {
		this.triggerExpression = triggerExpression;
	}

	public String getResetExpression() {
		return resetExpression;
	}

	public void setResetExpression(String resetExpression) {
		this.resetExpression = resetExpression;
	}

	/**
	 * Milliseconds, or -1 when the reset expression resets it.
	 */
	public int getResetTime() {
		return resetTime;
	}

	public void setResetTime(int resetTime) {
		this.resetTime = resetTime;
	}

	public boolean isTimedReset() {
		return resetTime >= 0;
	}
}
