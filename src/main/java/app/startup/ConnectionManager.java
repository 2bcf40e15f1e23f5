/*
 * Tracks whether the connection hub is disabled, idle or running, and starts per-device slave
 * servers once it is running. A lazily created singleton owns at most one ConnectionStarter
 * worker. initState creates that worker and, when a connection name is stored in AppProperties,
 * runs it on its own thread. The thread calls initHubPort, notifies listeners and then calls
 * tryStartSlaves. Before a worker exists, getState derives the state from the stored connection
 * name alone, and reset drops the worker so that the next initState builds a fresh one.
 */
package app.startup;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import config.AppProperties;
import config.FeatureFlags;
import app.core.ConfigManager;
import app.core.Device;
import params.ConfigException;
import progress.ProgressMonitor;
import app.project.Project;
import comm.XcpDriver;
import servers.TcpSlaveServer;
import servers.UdpSlaveServer;
import slaves.SlaveRegistry;
import util.AppLog;

/**
 * Manages the slave servers and the connection state.
 */

public class ConnectionManager {

	private static ConnectionManager instance = null;
	public static int STATE_DISABLED = 0;
	public static int STATE_IDLE = 1;
	public static int STATE_RUNNING = 2;
	ConnectionStarter worker = null;
	private int hubPort = 0;
	/**
	 * These listeners receive onStarted or onStopped from the notify methods; nothing in this
	 * class adds to the list, so callers in the package fill it directly.
	 */
	List<LifecycleListener> listeners = new ArrayList<>();

	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
			// The flag is enabled only when the singleton is first created; startSlaveServers adds
			// servers only while this flag is on.
			FeatureFlags.getInstance().enable("98fg54lklk");
		}

		return instance;
	}

	/**
	 * If already running, start slave servers
	 */
	public void startServersIfRunning() {
		if (getState() == STATE_RUNNING) {
			startSlaveServers();
		}
	}
	
	public boolean isHubConnected() {
		Device myDevice = ConfigManager.getInstance().getActiveDevice();
		if(myDevice == null) {
			return false;
		}
		// Returns true only when the active device's driver is an XcpDriver that reports itself
		// connected; any other driver type counts as not connected.
		return ((myDevice.getCommDriver() instanceof XcpDriver) && ((XcpDriver)myDevice.getCommDriver()).isConnected());
	}

	private void startSlaveServers() {
		// i counts the servers created in this pass, so ports are assigned consecutively: the
		// first device that gets a server uses 21848, the second 21849, and so on.
		int i = 0;
		for (String deviceName : ConfigManager.getInstance().getDeviceNames()) {
			Device myDevice = ConfigManager.getInstance().getDevice(deviceName);
			if (FeatureFlags.getInstance().isEnabled("98fg54lklk")) {
				// A server is added only when the active device's hub is not connected and this
				// device's registry is neither running nor already holding servers, so repeated
				// calls do not add a second server for the same device.
				if (!isHubConnected() && !SlaveRegistry.forDevice(myDevice).isRunning() && SlaveRegistry.forDevice(myDevice).getServerCount() == 0) {
					boolean tcpServer = true;
					if (tcpServer) {
						TcpSlaveServer tServer = new TcpSlaveServer(myDevice);
						try {
							tServer.setParameter(TcpSlaveServer.PORT_KEY, Integer.valueOf(21848 + i++));
						} catch (ConfigException ex) {
							// When the port cannot be set, the failure is only logged and the
							// server is still added to the registry.
							Logger.getLogger(ProgressMonitor.class.getName()).log(Level.WARNING, "Failed to set ECU Hub Port on TCP", ex);
						}
						AppLog.debug("Starting TCP Slave Server");
						SlaveRegistry.forDevice(myDevice).addServer(tServer);
					} else {
						//Start a UDP server
						UdpSlaveServer uServer = new UdpSlaveServer(myDevice);
						try {
							uServer.setParameter(TcpSlaveServer.PORT_KEY, Integer.valueOf(21848 + i++));
						} catch (ConfigException ex) {
							Logger.getLogger(ProgressMonitor.class.getName()).log(Level.WARNING, "Failed to set ECU Hub Port on UDP", ex);
						}
						SlaveRegistry.forDevice(myDevice).addServer(uServer);
						AppLog.debug("Starting UDP Slave Server");
					}
				}
			}
			// Every device is polled, whether or not a server was added for it in this pass.
			SlaveRegistry.forDevice(myDevice).poll();
		}
	}

	public void shutdownHub() {
		try {
			ProgressMonitor.getInstance().stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void notifyStopped() {
		for (LifecycleListener listener : listeners) {
			listener.onStopped();
		}
	}

	public void notifyStarted() {
		for (LifecycleListener listener : listeners) {
			listener.onStarted();
		}
	}

	public boolean isAutoConnectEnabled() {
		return AppProperties.getInstance().getBoolean(AppProperties.AUTO_CONNECT_KEY, false);
	}

	public void setAutoConnectEnabled(boolean enabled) {
		AppProperties.getInstance().setString(AppProperties.AUTO_CONNECT_KEY, Boolean.toString(enabled));
	}

	/**
	 * If we're running and the user allows autoconnect, a project is loaded, 
	 * and the slave servers have not started, try to start slave servers.
	 * 
	 * @return true if slaves started
	 */
	public synchronized boolean tryStartSlaves() {
		Device myDevice = ConfigManager.getInstance().getActiveDevice();
		if ((getState() == STATE_RUNNING) && (isAutoConnectEnabled() && (Project.getCurrent()!=null) && !SlaveRegistry.forDevice(myDevice).isRunning())) {
			// the env is set up, the project is loaded, the user wants it, the servers haven't started so start it up
			startServersIfRunning();
			// Returns true once startup was requested, even if startSlaveServers added nothing
			// because the hub was connected or servers already existed.
			return true;			
		}
		return false;
	}

	public int getState() {
		if (worker == null) {
			// With no worker, an empty connection name means idle and any stored name means
			// disabled, until initState starts the worker.
			String hubName = AppProperties.getInstance().getString(AppProperties.CONNECTION_KEY, "");
			if(hubName.isEmpty()){
			    return STATE_IDLE;
			}
			return STATE_DISABLED;
		}
		return worker.getConnectionState();
	}

	public synchronized int initState() {
		if (worker == null) {
			String hubName = AppProperties.getInstance().getString(AppProperties.CONNECTION_KEY, "");
			// The worker is created in both branches so that later calls reuse it. With an empty
			// name it is only marked idle and never started. Otherwise its thread begins, and the
			// state returned is whatever it has reached so far, which is DISABLED until
			// initHubPort has finished.
			worker = new ConnectionStarter(this);
			if (hubName.isEmpty()) {
				worker.setConnectionState(STATE_IDLE);
			} else {
				worker.start();
			}
		}
		return worker.getConnectionState();
	}
	
	/**
	 * reset to the default state (re-determined next time it's requested)
	 */
	public void reset() {
		// The getState call that follows creates no worker; it only reads the stored connection
		// name.
		worker = null;
		// prime it
		getState();
	}

	final int initHubPort() {
		LicenseKey myKey = AppContext.getInstance().getRegistration().getLicenseKey();
		if (myKey != null && myKey.isValid()) {
			// hubPort takes the license's connection limit, or 0 without a valid key, and is
			// passed to SlaveRegistry. The method always returns running, so ConnectionStarter
			// always takes its started branch.
			hubPort = myKey.getFeatures().getConnectionLimit();
		} else {
			hubPort = 0;
		}
		SlaveRegistry.setHubPort(hubPort);
		return STATE_RUNNING;
	}

	public int getConnectionCount() {
		Device myDevice = ConfigManager.getInstance().getActiveDevice();
		return SlaveRegistry.forDevice(myDevice).getConnectionCount();
	}
}
