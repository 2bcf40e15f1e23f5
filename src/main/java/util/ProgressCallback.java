package util;

/**
 * Told when a long operation (an archive, an upload) starts, progresses (0.0 to 1.0) and ends.
 */
public interface ProgressCallback {
	void start();

	void updateProgress(double propDone);

	void finish();
}
