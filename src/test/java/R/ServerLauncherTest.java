/*
 * Starts the real server on a fixed port inside a temporary app directory, then checks over HTTP
 * that it serves the index page, a static page with its content type, and a download error
 * message. It also checks that ServerUrlProvider builds its address from the local network
 * address. The @AfterAll hook stops the server that Defaults holds, which frees the port for later
 * test classes.
 */
package R;

import app.config.Defaults;

import config.AppProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import util.NetworkAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class ServerLauncherTest {

    @AfterAll
    static void stop() {
        Defaults.getServer().stop();
    }

    @Test
    void launchedServerServesPagesAndFiles() throws IOException {
        System.setProperty("app.dir", Files.createTempDirectory("app-B").toString());
        // The port is written to the properties before start() runs. The assertion on
        // Defaults.port then shows that the launcher took its port from that setting.
        AppProperties.getInstance().setString(AppProperties.PORT_PROPERTY, "18220");
        ServerLauncher.start();
        assertEquals(18220, Defaults.port);

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18220/").openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        String html;
        try (InputStream in = c.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("pageId=remoteControl") && html.contains("images/dash"));
        c = (HttpURLConnection) new URL("http://127.0.0.1:18220/remoteControl.html").openConnection();
        assertEquals("text/html", c.getContentType());
        // Without a logName parameter, the Download handler replies with a message body rather
        // than a file.
        c = (HttpURLConnection) new URL("http://127.0.0.1:18220/Download?action=downloadLog").openConnection();
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("logName is a required parameter."));

        String address = NetworkAddress.getLocalAddress();
        // When no local address can be found, the provider is expected to return an empty string
        // rather than a URL.
        assertEquals(address == null ? "" : "http://" + address + ":18220/", new ServerUrlProvider().getUrl());
    }
}
