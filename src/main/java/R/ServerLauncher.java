/*
 * Starts the embedded web server once at launch. It reads the port and default page from
 * AppProperties, initializes Defaults with the web directory, and registers every request handler.
 * It then describes two services, log-file access and dash configuration, to HttpServerManager and
 * starts them all. Defaults.init must run before any Defaults.getServer call, and isStarted
 * reports whether start has completed.
 */
package R;

import app.startup.AppInfo;

import http.HttpServerManager;
import http.HttpServerSpec;

import app.config.Defaults;

import config.AppPaths;
import config.AppProperties;

import java.io.File;
import java.io.IOException;

public class ServerLauncher {
    private static boolean started = false;

    public static void start() throws IOException {
        // The stored property is read as a long and narrowed to int, with the current
        // Defaults.port as the fallback.
        int port = (int)AppProperties.getInstance().getLong(AppProperties.PORT_PROPERTY, Defaults.port );
        // Written back so later readers of Defaults.port, such as the URL supplier below, use the
        // configured port.
        Defaults.port = port;
        String firstPage = AppProperties.getInstance().getString(AppProperties.DEFAULT_PAGE_PROPERTY, "");

        File webRoot = AppPaths.getWebDir();
        Defaults.init(port, webRoot, AppInfo.appName);
        Defaults.getServer().setDefaultPage(firstPage);

        Defaults.getServer().addHandler(new ScreenInfoHandler());

        Defaults.getServer().addHandler(new DashboardEditHandler());
        Defaults.getServer().addHandler(new ProjectManagerHandler());

        IndexPageHandler indexHtmlHandler = new IndexPageHandler();
        Defaults.getServer().addHandler(indexHtmlHandler);
        // Registered twice so that requests for the empty path are also served by the index
        // handler.
        Defaults.getServer().addHandler("", indexHtmlHandler);

        Defaults.getServer().addHandler(new SystemActionHandler());
        Defaults.getServer().addHandler(new LogDownloadHandler());

        Defaults.getServer().addHandler(new LogFileActionsHandler());
        HttpServerSpec ds = new HttpServerSpec("Log File Server");
        ds.setProperty("port", "" + port);
        // Matches the name returned by LogFileActionsHandler.getName.
        ds.setProperty("uri", "/LogFileActions");
        ds.setProperty("supportsList", "true");
        ds.setProperty("supportsDownload", "true");
        ds.setProperty("supportsDelete", "true");
        ds.setProperty("name", AppInfo.getInstance().getProperty(AppInfo.vehicleNameKey, ""));
        HttpServerManager.getInstance().addServer(ds);

        HttpServerSpec dashServer = new HttpServerSpec("Dash Configuration Server");
        dashServer.setProperty("port", port + "");
        // A supplier object is passed instead of a fixed URL, so the address can be computed when
        // it is requested.
        dashServer.setProperty("url", new ServerUrlProvider());
        dashServer.setProperty("name", AppInfo.getInstance().getProperty(AppInfo.vehicleNameKey, ""));
        HttpServerManager.getInstance().addServer(dashServer);
        HttpServerManager.getInstance().startAll();

        // Set only after startAll returns; any exception thrown earlier leaves isStarted false.
        started = true;
    }

    public static boolean isStarted(){
        return started;
    }
}
