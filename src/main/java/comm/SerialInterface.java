package comm;

import app.core.SaveException;
import app.settings.Setting;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A serial port: its Com Port and Baud Rate settings, and the port opened on open. It speaks no
 * controller protocol.
 */
public class SerialInterface extends ConnectionInterface {

	public static final String ID = "Serial";
	public static final String COM_PORT = "Com Port";
	public static final String BAUD_RATE = "Baud Rate";

	private RandomAccessFile port = null;

	public SerialInterface() {
		super(ID, "Serial Port");
		addSetting(COM_PORT, 1, "/dev/ttyUSB0");
		Setting baudRate = addSetting(BAUD_RATE, 0, "115200");
		for (String rate : new String[] { "9600", "19200", "38400", "57600", "115200", "230400" }) {
			baudRate.addOption(rate);
		}
	}

	@Override
	public synchronized void open() throws SaveException {
		close();
		String comPort = (String) getSettingValue(COM_PORT);
		try {
			port = new RandomAccessFile(comPort, "rw");
		} catch (IOException e) {
			throw new SaveException("Unable to open " + COM_PORT + " " + comPort + ": " + e.getMessage());
		}
	}

	@Override
	public synchronized void close() {
		if (port != null) {
			try {
				port.close();
			} catch (IOException e) {
				// the port is given up either way
			}
			port = null;
		}
	}

	@Override
	public synchronized boolean isOpen() {
		return port != null;
	}
}
