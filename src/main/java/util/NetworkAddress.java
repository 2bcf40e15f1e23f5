package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The address other machines on the network reach this one at.
 */
public class NetworkAddress {

	/**
	 * The first IPv4 address of an interface that is up and not loopback, or null.
	 */
	public static String getLocalAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			AppLog.warn("Cannot list network interfaces: " + e.getLocalizedMessage());
		}
		return null;
	}
}
