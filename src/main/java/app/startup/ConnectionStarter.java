/*
 * Background worker that initialises the hub through ConnectionManager.initHubPort, then either
 * notifies listeners and starts slave servers, or notifies them and shuts the hub down.
 */
package app.startup;

class ConnectionStarter extends Thread {
	/**
	 * The field is volatile so that getState on other threads sees the value written by run.
	 */
	private volatile int state = ConnectionManager.STATE_DISABLED;
	final ConnectionManager manager;

	ConnectionStarter(ConnectionManager manager) {
		this.manager = manager;
	}

	public void run() {
		state = manager.initHubPort();
		if (state == ConnectionManager.STATE_RUNNING) {
			manager.notifyStarted();
			manager.tryStartSlaves();
		} else {
			manager.notifyStopped();
			manager.shutdownHub();
		}
	}

	public int getConnectionState() {
		return state;
	}

	public void setConnectionState(int state) {
		this.state = state;
	}
}
