package server;

import http.HttpResponse;

import java.util.Properties;

/**
 * Serves the requests to /&lt;getName()&gt; of the WebServer.
 */
public interface RequestHandler {

    String getName();

    /**
     * @param header request headers, names in lower case
     * @param parms query and form values, and the client's file name of each upload field
     * @param files the temp file path of each upload field
     */
    HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files);
}
