package app.config;

import server.WebServer;

import java.io.File;

/**
 * The web server's port and the server itself, serving the web folder.
 */
public class Defaults {

	public static int port = 8080;

	public static void init(int port, File webRoot, String appName) {
		Defaults.port = port;
		WebServer.init(webRoot, appName);
	}

	public static WebServer getServer() {
		return WebServer.getInstance();
	}

	/**
	 * @return the web folder, where the pages and templates are.
	 */
	public static File getWebRoot() {
		return getServer().getWebRoot();
	}
}
