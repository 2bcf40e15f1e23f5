package http;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes one server the HttpServerManager runs: its "port" and other properties. A property
 * set as a StringSupplier is read anew on each getProperty.
 */
public class HttpServerSpec {
    final String name;
    private final Map<String, Object> properties = new HashMap<>();

    public HttpServerSpec(String name) {
        this.name = name;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void setProperty(String key, StringSupplier value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        Object value = properties.get(key);
        return value instanceof StringSupplier ? ((StringSupplier) value).getUrl() : (String) value;
    }
}
