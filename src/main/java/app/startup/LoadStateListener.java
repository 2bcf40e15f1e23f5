/*
 * Progress listener that sets the session's user flag to true when a progress operation starts and
 * back to false when it ends, ignoring the message in both cases.
 */
package app.startup;

import hub.Session;
import progress.ProgressListener;

class LoadStateListener implements ProgressListener {
	final StartupLoader loader;

	LoadStateListener(StartupLoader loader) {
		this.loader = loader;
	}

	public void onStart(String message) {
		Session.getInstance().setUserFlag(true);
	}

	public void onEnd(String message) {
		Session.getInstance().setUserFlag(false);
	}
}
