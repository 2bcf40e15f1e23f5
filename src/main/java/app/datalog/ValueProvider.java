package app.datalog;

/**
 * The value a scheduled task samples.
 */
public interface ValueProvider {

	double getValue();
}
