package app.datalog;

/**
 * A value that the {@link TaskScheduler} samples into the data log, rate times a second.
 */
public class ScheduledTask {
	private String name;
	private int rate = 1;
	private ValueProvider valueProvider;
	long nextDue = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRate() {
		return rate;
	}

	/**
	 * Samples a second.
	 */
	public void setRate(int rate) {
		this.rate = rate;
	}

	public ValueProvider getValueProvider() {
		return valueProvider;
	}

	public void setValueProvider(ValueProvider valueProvider) {
		this.valueProvider = valueProvider;
	}
}
