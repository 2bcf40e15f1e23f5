package licenseserver;

import java.util.Properties;

/**
 * Stand-in for the vendor's licence server, which is not rebuilt. It refuses every registration,
 * activation and key check it is asked for; the address is only named in its reply.
 */
public class LicenseServer {

	public static Properties request(String address, String operation, Properties fields) {
		Properties reply = new Properties();
		reply.setProperty("status", "REFUSED");
		reply.setProperty("message", "the licence server at " + address + " refused the " + operation + ".");
		return reply;
	}
}
