package comm;

import app.core.Device;

/**
 * The XCP comm driver; while connected its device counts as a connected hub.
 */
public class XcpDriver extends ControllerDriver {

	public static final String NAME = "XCP";

	public XcpDriver(Device device, ConnectionInterface ci) {
		super(device, ci);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
