/*
 * Serves HTTP for the app on one or more ports through the JDK HttpServer, routing every request
 * through handle. The first path segment picks a registered RequestHandler by name, with "/" going
 * to the default page's handler. Requests with no matching handler are answered from files under
 * the web root. For handler requests, the headers, query and form or multipart body are turned
 * into Properties, and uploads are spooled to temp files that are deleted once the response is
 * sent. Both kinds of response are written by send, which picks a fixed length, chunked, or no
 * body.
 */
package server;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import config.AppPaths;
import config.AppProperties;

import http.HttpResponse;

import util.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's HTTP server. A request to /&lt;name&gt; goes to the handler of that name, "/" to the
 * handler of the default page; any other path is served as a file of the web root. When the config
 * password property is set, every request needs it through HTTP Basic auth.
 */
public class WebServer implements HttpHandler {
    /**
     * Replaced by init; getInstance creates one with the web folder and an empty realm if init was
     * not called first.
     */
    private static WebServer instance;

    private final File webRoot;
    private final String realm;
    /**
     * Keyed by handler name, i.e. the first path segment; concurrent since request threads read it
     * while addHandler may write.
     */
    private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();
    private final List<ProgressCallback> uploadListeners = new CopyOnWriteArrayList<>();
    /**
     * Every started listener, so stop can close them all.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Until set, "/" looks up the empty name; with no such handler it gets a 404, since the web
     * root itself is not a file.
     */
    private String defaultPage = "";

    WebServer(File webRoot, String realm) {
        this.webRoot = webRoot;
        this.realm = realm != null ? realm : "";
    }

    public static synchronized WebServer init(File webRoot, String realm) {
        instance = new WebServer(webRoot, realm);
        return instance;
    }

    public static synchronized WebServer getInstance() {
        if (instance == null) {
            instance = new WebServer(AppPaths.getWebDir(), "");
        }
        return instance;
    }

    public File getWebRoot() {
        return webRoot;
    }

    public void setDefaultPage(String handlerName) {
        defaultPage = handlerName;
    }

    public void addHandler(RequestHandler handler) {
        addHandler(handler.getName(), handler);
    }

    public void addHandler(String name, RequestHandler handler) {
        // A later handler with the same name replaces the earlier one.
        handlers.put(name, handler);
    }

    public void addUploadListener(ProgressCallback listener) {
        uploadListeners.add(listener);
    }

    /**
     * Listens on the port. The password is read here, so a new one takes effect on the next start.
     */
    public synchronized void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        HttpContext context = server.createContext("/", this);
        // A blank or unset password leaves the context open. Only the password is checked, so any
        // user name is accepted.
        String password = AppProperties.getInstance().getString(AppProperties.CONFIG_PASSWORD_KEY, "");
        if (password != null && !password.isEmpty()) {
            context.setAuthenticator(new BasicAuthenticator(realm) {
                @Override
                public boolean checkCredentials(String user, String pass) {
                    return password.equals(pass);
                }
            });
        }
        // Each request runs on a pooled thread, so handlers may run at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
    }

    public synchronized void stop() {
        for (HttpServer server : servers) {
            // Stops at once without waiting for exchanges in progress.
            server.stop(0);
        }
        servers.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Created outside the try so the finally can delete every upload temp file, whatever the
        // outcome.
        Properties files = new Properties();
        try {
            String path = exchange.getRequestURI().getPath();
            // Takes the first path segment as the handler name: "/log/2" gives "log", and "/"
            // alone gives the default page name.
            String name = path.length() > 1 ? path.substring(1) : defaultPage;
            if (name.indexOf('/') != -1) {
                name = name.substring(0, name.indexOf('/'));
            }
            RequestHandler handler = handlers.get(name);
            if (handler == null) {
                // Names with no handler fall through to the web root using the full path, e.g.
                // "/css/main.css".
                send(exchange, serveFile(path));
                return;
            }
            Properties header = new Properties();
            // Header names are lower-cased, and only the first value of each is kept.
            exchange.getRequestHeaders().forEach((key, values) -> header.put(key.toLowerCase(), values.get(0)));
            Properties parms = new Properties();
            // Query values are read first, so a form field of the same name overwrites them.
            decodeValues(exchange.getRequestURI().getRawQuery(), parms);
            String contentType = header.getProperty("content-type", "");
            if (contentType.startsWith("multipart/form-data") && contentType.contains("boundary=")) {
                // Takes everything after "boundary=" with quotes removed, e.g. boundary="abc"
                // gives abc. A missing content-length gives -1, which turns off progress reports.
                String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
                long length = Long.parseLong(header.getProperty("content-length", "-1"));
                readMultipart(exchange.getRequestBody(), length, boundary, parms, files);
            } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                // Bodies of any other content type are not read.
                decodeValues(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parms);
            }
            send(exchange, handler.handle(path, exchange.getRequestMethod(), header, parms, files));
        } catch (Exception e) {
            Logger.getLogger(WebServer.class.getName()).log(Level.WARNING, "Request failed: " + exchange.getRequestURI(), e);
            send(exchange, new HttpResponse("500 Internal Server Error", "text/plain", "Error 500: " + e));
        } finally {
            for (Object file : files.values()) {
                // Temp files are removed after the response is sent, so a handler must copy an
                // upload before it returns.
                new File(file.toString()).delete();
            }
            exchange.close();
        }
    }

    private HttpResponse serveFile(String path) throws IOException {
        // The file must be a regular file and its canonical path must lie under the web root. Both
        // are needed, so "/../x" or a link leading out of the root gets a 404.
        File file = new File(webRoot, path);
        // The separator is added so a sibling folder whose name starts with the root's name does
        // not pass, e.g. root /web and /web2/x.
        String root = webRoot.getCanonicalPath() + File.separator;
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root)) {
            return new HttpResponse("404 Not Found", "text/plain", "Error 404, file not found.");
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        HttpResponse response = new HttpResponse("200 OK", mimeType != null ? mimeType : "application/octet-stream",
                new FileInputStream(file));
        // The file length is given as Content-Length, so send writes a fixed-length body.
        response.addHeader("Content-Length", "" + file.length());
        return response;
    }

    private void send(HttpExchange exchange, HttpResponse response) throws IOException {
        // The body stream is closed in every case, including the file streams from serveFile.
        try (InputStream data = response.data) {
            exchange.getResponseHeaders().set("Content-Type", response.mimeType);
            for (String key : response.header.stringPropertyNames()) {
                // Content-Length is set by sendResponseHeaders from its length argument, so it is
                // not copied as a header.
                if (!key.equalsIgnoreCase("Content-Length")) {
                    exchange.getResponseHeaders().set(key, response.header.getProperty(key));
                }
            }
            // The code is the first word of the status line, e.g. "404 Not Found" gives 404.
            int code = Integer.parseInt(response.status.trim().split(" ")[0]);
            long length = 0; // 0: sent chunked
            if (response.header.getProperty("Content-Length") != null) {
                length = Long.parseLong(response.header.getProperty("Content-Length"));
            } else if (data instanceof ByteArrayInputStream) {
                // In-memory bodies know their full size, so text responses go out with a fixed
                // length.
                length = data.available();
            }
            // No body is sent for a null stream, an empty in-memory body or a HEAD request; -1
            // tells the server the response has none.
            boolean noBody = data == null || length == 0 && data instanceof ByteArrayInputStream
                    || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(code, noBody ? -1 : length);
            if (!noBody) {
                OutputStream out = exchange.getResponseBody();
                // A file or other stream with no length given is copied as a chunked body.
                data.transferTo(out);
                out.close();
            }
        }
    }

    /**
     * Splits on & and decodes both sides, with + read as a space. A pair without = gets an empty
     * value, an empty name is skipped, and a repeated name keeps its last value: "a=1&b&a=2" gives
     * a=2 and b="".
     */
    private static void decodeValues(String encoded, Properties parms) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                parms.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Reads a multipart/form-data body: values go into parms; each file into a temp file whose path
     * goes into files and whose client file name goes into parms, both under the field name.
     */
    private void readMultipart(InputStream body, long length, String boundary, Properties parms, Properties files) throws IOException {
        // Listeners hear start and finish around each multipart body, with progress in between
        // coming from ProgressStream.
        for (ProgressCallback listener : uploadListeners) {
            listener.start();
        }
        // A CRLF is put before the body, so the first boundary reads as each later one does.
        InputStream in = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.ISO_8859_1)), new ProgressStream(body, length)));
        // Every part ends at CRLF, two dashes and the boundary. Bytes are handled as ISO-8859-1 so
        // each byte maps to one char.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // Skips the preamble up to and including the first boundary.
        copyUntil(in, delimiter, OutputStream.nullOutputStream());
        while (true) {
            // After a boundary comes CRLF for another part or "--" for the end. If the stream has
            // ended, -1 becomes a byte that is neither, which also stops the loop.
            String end = new String(new byte[]{(byte) in.read(), (byte) in.read()}, StandardCharsets.ISO_8859_1);
            if (!end.equals("\r\n")) {
                break; // "--" closes the body
            }
            String fieldName = null;
            String fileName = null;
            // Part headers run up to the first empty line; only Content-Disposition is used, for
            // its name and filename.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    fieldName = dispositionValue(line, "name");
                    fileName = dispositionValue(line, "filename");
                }
            }
            // A part without a filename is a plain value, read into memory and stored as UTF-8
            // text; a value without a field name is dropped.
            if (fileName == null) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                if (!copyUntil(in, delimiter, value)) {
                    break;
                }
                if (fieldName != null) {
                    parms.put(fieldName, value.toString(StandardCharsets.UTF_8));
                }
            } else {
                // File parts are written to a temp file as they are read, so uploads need not fit
                // in memory.
                File temp = File.createTempFile("upload", ".tmp");
                boolean complete;
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
                    complete = copyUntil(in, delimiter, out);
                }
                // The temp file is kept only for a named field with a non-empty file name whose
                // part ended at a boundary.
                if (fieldName == null || fileName.isEmpty() || !complete) {
                    temp.delete();
                } else {
                    files.put(fieldName, temp.getAbsolutePath());
                    parms.put(fieldName, fileName);
                }
                if (!complete) {
                    break;
                }
            }
        }
        // Drains what is left of the body, such as text after the closing boundary.
        in.transferTo(OutputStream.nullOutputStream());
        for (ProgressCallback listener : uploadListeners) {
            listener.finish();
        }
    }

    /**
     * Copies bytes up to the delimiter, which is read and dropped. The delimiter starts with the
     * only CR it holds, so after a partial match the scan goes on from the byte that failed.
     * @return false when the stream ended first
     */
    private static boolean copyUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        // Counts how many delimiter bytes in a row have been seen; on a mismatch those bytes are
        // written out as data. With delimiter CR LF - - b, the input CR LF - x writes CR LF - and
        // then x.
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (b == (delimiter[matched] & 0xff)) {
                if (++matched == delimiter.length) {
                    return true;
                }
                continue;
            }
            out.write(delimiter, 0, matched);
            matched = 0;
            // The failing byte can itself start a new match only if it is CR, the delimiter's
            // first byte.
            if (b == (delimiter[0] & 0xff)) {
                matched = 1;
            } else {
                out.write(b);
            }
        }
        return false;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads up to LF, dropping every CR. The end of the stream also ends the line, so a
        // cut-off header block gives an empty line and ends the header loop.
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static String dispositionValue(String line, String key) {
        // Matches "key=" at the start of each trimmed part, so a search for name= does not match
        // inside filename=. Quotes are dropped, e.g. filename="a.txt" gives a.txt.
        for (String part : line.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Tells the upload listeners the part of the body read so far.
     */
    private class ProgressStream extends InputStream {
        private final InputStream in;
        private final long length;
        /**
         * Bytes read so far, and the count at the last report.
         */
        private long read = 0;
        private long lastReported = 0;

        ProgressStream(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Single-byte reads go through the bulk read so they are counted too; the byte is
            // masked to 0..255.
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int n = in.read(buffer, offset, count);
            // Without a known length (content-length missing or 0), nothing is reported.
            if (n > 0 && length > 0) {
                read += n;
                // Reports about every 1% and at the end: for 500000 bytes, once each 5000 or more
                // bytes. For lengths under 100, length/100 is 0, so every read reports.
                if (read - lastReported >= length / 100 || read == length) {
                    lastReported = read;
                    for (ProgressCallback listener : uploadListeners) {
                        listener.updateProgress((double) read / length);
                    }
                }
            }
            return n;
        }
    }
}
