/*
 * Collects the server descriptions registered at start. In startAll it has the one shared
 * WebServer listen on each described port. Ports already started are remembered, so two specs
 * sharing a port, or a second startAll, start no further listener.
 */
package http;

import server.WebServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The servers the app offers. startAll has the WebServer listen on each server's port, once per port.
 */
public class HttpServerManager {
    private static final HttpServerManager instance = new HttpServerManager();
    private final List<HttpServerSpec> servers = new ArrayList<>();
    private final Set<Integer> listening = new HashSet<>();

    public static HttpServerManager getInstance() {
        return instance;
    }

    public synchronized void addServer(HttpServerSpec spec) {
        servers.add(spec);
    }

    public synchronized void startAll() throws IOException {
        for (HttpServerSpec spec : servers) {
            // Each spec needs a numeric "port" property; otherwise parsing throws and the later
            // specs are not started. If a start fails, its port is not recorded, so a later
            // startAll tries it again.
            int port = Integer.parseInt(spec.getProperty("port"));
            if (!listening.contains(port)) {
                WebServer.getInstance().start(port);
                listening.add(port);
            }
        }
    }
}
