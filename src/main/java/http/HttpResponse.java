/*
 * Carries what a request handler returns to the web server: a status line whose leading number is
 * sent as the code, a mime type, a body stream and extra headers. The text constructor wraps the
 * string's UTF-8 bytes in an in-memory stream.
 */
package http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A response of a request handler: status line ("200 OK"), mime type, body and extra headers.
 */
public class HttpResponse {
    public final String status;
    public final String mimeType;
    public final InputStream data;
    public final Properties header = new Properties();

    public HttpResponse(String status, String mimeType, InputStream data) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
    }

    public HttpResponse(String status, String mimeType, String text) {
        this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A second value for the same name replaces the first, so each header name carries one value.
     */
    public void addHeader(String name, String value) {
        header.put(name, value);
    }
}
