package comm;

import app.core.Device;
import app.project.Project;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The comm drivers the user can choose, and the making of a device's driver with the connection
 * type and settings stored for it.
 */
public class DriverManager {

	private static DriverManager instance = null;

	private final List<DriverInfo> drivers = Arrays.asList(
			new DriverInfo(ControllerDriver.NAME, "Controller Driver"),
			new DriverInfo(XcpDriver.NAME, "XCP Driver"));

	public static synchronized DriverManager getInstance() {
		if (instance == null) {
			instance = new DriverManager();
		}
		return instance;
	}

	public List<DriverInfo> getDrivers() {
		return drivers;
	}

	public String getDisplayName(String driverId) {
		for (DriverInfo driver : drivers) {
			if (driver.getId().equals(driverId)) {
				return driver.displayName;
			}
		}
		return driverId;
	}

	/**
	 * Makes the named driver for the device, or null for an unknown name. A null name means the
	 * driver the open project stores for the device, else the first driver. The interface is the
	 * device's preferred one with its stored settings, else the driver's last configuration; the
	 * open project's Com Port, Baud Rate and interface file go over those.
	 */
	public CommDriver createDriver(Device device, String name, CommDriverRegistry registry) {
		Project project = Project.getCurrent();
		if (name == null && project != null) {
			name = project.getCommDriver(device.getName());
		}
		if (name == null) {
			name = drivers.get(0).getId();
		}
		ControllerDriver driver;
		if (name.equals(ControllerDriver.NAME)) {
			driver = new ControllerDriver(device, null);
		} else if (name.equals(XcpDriver.NAME)) {
			driver = new XcpDriver(device, null);
		} else {
			return null;
		}
		ConnectionInterface ci;
		String ciId = InterfaceRegistry.getInstance().getPreferredInterface(device.getName());
		if (ciId != null) {
			ci = registry.getInterface(ciId);
			InterfaceRegistry.getInstance().loadInterfaceSettings(device.getName(), ci);
		} else {
			ci = ControllerConfigStore.loadConfig(driver, registry);
		}
		if (project != null) {
			String comPort = project.getComPort(device.getName());
			String baudRate = project.getBaudRate(device.getName());
			if (comPort != null && ci.getSettingValue(SerialInterface.COM_PORT) != null) {
				ci.setSettingValue(SerialInterface.COM_PORT, comPort);
			}
			if (baudRate != null && ci.getSettingValue(SerialInterface.BAUD_RATE) != null) {
				ci.setSettingValue(SerialInterface.BAUD_RATE, baudRate);
			}
			File file = project.getInterfaceSettingsFile();
			if (file != null && ci instanceof FileBackedInterface) {
				((FileBackedInterface) ci).setSettingsFile(file);
			}
		}
		driver.setInterface(ci);
		return driver;
	}
}
