/*
 * Contract for each configuration web page: a fixed id, a title, and HTML rendered per request.
 */
package app.netconfig;

import java.io.IOException;
import java.util.Properties;

public interface Page {
    public String getId();
    public String getTitle();
    public String render(String pageId, Properties httpRequestParams, boolean isBrowser) throws IOException;
}
