/*
 * Starts a WebServer on a temporary web folder with two handlers: an echo handler that records the
 * uri, headers, parameters and upload it receives, and a root handler under the empty name that
 * redirects. It then sends real requests through HttpURLConnection. The tests cover routing by
 * handler name, query and form decoding, static files, multipart upload with progress events, and
 * basic authentication once a config password is set. Each test uses its own port. tearDown stops
 * the server and clears the password so that later tests are not asked for credentials.
 */
package server;

import config.AppProperties;

import http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class WebServerTest {
    @TempDir
    File temp;
    /**
     * Filled by the echo handler on each request and read by the test after the response has
     * arrived.
     */
    WebServer server;
    Properties seenHeader;
    Properties seenParms;
    String seenUri;
    String seenFile;

    @BeforeEach
    void setUp() throws IOException {
        System.setProperty("app.dir", new File(temp, "app").getPath());
        File web = new File(temp, "web");
        new File(web, "images").mkdirs();
        // Three known bytes, which the static file check expects back unchanged.
        Files.write(new File(web, "images/pic.png").toPath(), new byte[]{1, 2, 3});
        server = WebServer.init(web, "Test");
        RequestHandler echo = new RequestHandler() {
            public String getName() {
                return "echo";
            }

            public HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files) {
                seenUri = uri;
                seenHeader = header;
                seenParms = parms;
                try {
                    // files maps a field name to the path of a temporary file. seenFile holds that
                    // file's content, or null when no file field named upload was sent.
                    seenFile = files.getProperty("upload") == null ? null
                            : Files.readString(new File(files.getProperty("upload")).toPath());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // The reply echoes the method and parameter a, e.g. "GET 1 2".
                return new HttpResponse("200 OK", "text/plain", method + " " + parms.getProperty("a"));
            }
        };
        server.addHandler(echo);
        // The empty name makes this handler answer the bare "/" path.
        server.addHandler("", (RequestHandler) new RequestHandler() {
            public String getName() {
                return "root";
            }

            public HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files) {
                HttpResponse r = new HttpResponse("302 Found", "text/plain", "");
                r.addHeader("Location", "/elsewhere");
                return r;
            }
        });
    }

    @AfterEach
    void tearDown() {
        server.stop();
        // The password is a shared setting, so it is cleared to keep it from reaching the next
        // test.
        AppProperties.getInstance().setString(AppProperties.CONFIG_PASSWORD_KEY, "");
    }

    private HttpURLConnection open(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void routesByNameWithValuesAndServesFiles() throws IOException {
        server.start(18201);
        HttpURLConnection c = open(18201, "/echo/sub?a=1%202&b=x");
        c.setRequestProperty("X-Custom-Name", "v");
        // %20 decodes to a space, so a is "1 2". The query is not part of the recorded uri, and
        // the extra /sub segment still reaches echo.
        assertEquals("GET 1 2", body(c));
        assertEquals("/echo/sub", seenUri);
        assertEquals("x", seenParms.getProperty("b"));
        // Header names are stored in lower case, so X-Custom-Name is found as x-custom-name.
        assertEquals("v", seenHeader.getProperty("x-custom-name"));

        c = open(18201, "/echo?a=q");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // In the form body, + decodes to a space and %26 to &. The a=q in the query is read
        // alongside the body.
        c.getOutputStream().write("c=d+e&f=%26".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST q", body(c));
        assertEquals("d e", seenParms.getProperty("c"));
        assertEquals("&", seenParms.getProperty("f"));

        c = open(18201, "/");
        assertEquals(302, c.getResponseCode());
        assertEquals("/elsewhere", c.getHeaderField("Location"));

        c = open(18201, "/images/pic.png");
        // The type is expected to follow the .png extension.
        assertEquals("image/png", c.getContentType());
        assertArrayEquals(new byte[]{1, 2, 3}, c.getInputStream().readAllBytes());
        assertEquals(404, open(18201, "/images/none.png").getResponseCode());
    }

    @Test
    void uploadGoesToTempFileWithProgress() throws IOException {
        List<String> events = new ArrayList<>();
        server.addUploadListener(new ProgressCallback() {
            public void start() {
                events.add("start");
            }

            public void updateProgress(double propDone) {
                events.add("" + propDone);
            }

            public void finish() {
                events.add("finish");
            }
        });
        server.start(18202);
        // The content holds a line starting with -- and a lone \r, so the parser must split only
        // at the real boundary line.
        String content = "line1\r\n--not-the-boundary\r\n-\r\rend";
        String boundary = "XyZ123";
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        form.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nfield value\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"my.dashproj\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n")
                .getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = open(18202, "/echo");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            form.writeTo(out);
        }
        // The plain field a of the multipart form is read as a parameter, which gives "POST field
        // value".
        assertEquals("POST field value", body(c));
        assertEquals(content, seenFile);
        // The upload parameter holds the client's filename, while files holds the temporary path.
        assertEquals("my.dashproj", seenParms.getProperty("upload"));
        assertEquals("start", events.get(0));
        // Only the ends of the event list are checked: start first, then progress 1.0, then
        // finish. The count of updates in between is not fixed.
        assertEquals("1.0", events.get(events.size() - 2));
        assertEquals("finish", events.get(events.size() - 1));
    }

    @Test
    void passwordNeedsBasicAuth() throws IOException {
        AppProperties.getInstance().setString(AppProperties.CONFIG_PASSWORD_KEY, "secret");
        server.start(18203);
        // Without credentials, both handler requests and static files are refused.
        assertEquals(401, open(18203, "/echo?a=1").getResponseCode());
        assertEquals(401, open(18203, "/images/pic.png").getResponseCode());
        HttpURLConnection c = open(18203, "/echo?a=1");
        // Any user name is sent. The password part decides the outcome: "wrong" gets 401 and
        // "secret" gets through.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("any:wrong".getBytes()));
        assertEquals(401, c.getResponseCode());
        c = open(18203, "/echo?a=1");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("any:secret".getBytes()));
        assertEquals("GET 1", body(c));
    }
}
