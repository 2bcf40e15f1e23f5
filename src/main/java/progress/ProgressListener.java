package progress;

/**
 * Told when the progress of a key starts and ends.
 */
public interface ProgressListener {
	void onStart(String message);

	void onEnd(String message);
}
