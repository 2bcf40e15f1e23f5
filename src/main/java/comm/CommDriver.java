package comm;

import app.core.SaveException;

/**
 * Connects a device to its controller: started and stopped with the device, it gives the device
 * its channel values.
 */
public interface CommDriver {

	public String getName();

	public void start() throws SaveException;

	public void stop();

	/**
	 * The current value of a channel, or null when the driver has none for it.
	 */
	public Double getChannelValue(String channelName);
}
