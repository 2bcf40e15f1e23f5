package util;

/**
 * Measures the time since start().
 */
public class Stopwatch {
	private long startTime = System.currentTimeMillis();

	public void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since start().
	 */
	public long elapsed() {
		return System.currentTimeMillis() - startTime;
	}
}
