/*
 * Static factories for the HttpResponse objects that the request handlers in this package share.
 * Text, success and missing-parameter replies all use status 200. The remaining factories build an
 * HTML page with a return link, a 302 redirect, or a file download stream.
 */
package R;

import http.HttpResponse;

import util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Http Response that can be reused throughout the package
 */
public class HttpResponses {
    /**
     * Name of the request parameter that ProjectManagerHandler reads for the URL to redirect to
     * after a successful action.
     */
    public static String successRedirectParam = "successRedirect";

    public static HttpResponse requiredParamResponse(String missingParam){
        String message = missingParam + " is required!";
        return new HttpResponse("200 OK", "text/plain", message);
    }

    public static HttpResponse textResponse(String message){
        return new HttpResponse("200 OK", "text/plain", message);        
    }

    /**
     * Only redirectTo is HTML-escaped; message is inserted as-is, so callers escape any untrusted
     * text in it, as LogDownloadHandler does for file paths.
     */
    public static HttpResponse redirectPageResponse(String message, String redirectTo){
        StringBuilder resp = new StringBuilder();
        resp.append("<html><body>").append(message);
        resp.append("<br><br><a href=\"").append(StringUtil.escapeHtml(redirectTo));
        resp.append("\">Return</a></body></html>");

        return new HttpResponse("200 OK", "text/html", resp.toString());
    }

    public static HttpResponse plainTextResponse(String message){
        return new HttpResponse("200 OK", "text/plain", message);
    }

    public static HttpResponse successResponse(){
        return new HttpResponse("200 OK", "text/plain", "SUCCESSFUL");
    }

    /**
     * A 302 status with an empty body; the browser follows the Location header.
     */
    public static HttpResponse redirectResponse(String redirectUrl){
        HttpResponse redirect = new HttpResponse("302 Found", "text/plain", "");
        redirect.addHeader("Location", redirectUrl);
        return redirect;
    }

    /**
     * Builds the ETag as the hex hash of path + modification time + size, so changing any of the
     * three gives a new tag. The file stream is opened here and passed to the response.
     */
    public static HttpResponse fileResponse(File file) throws FileNotFoundException{

        long fileSize = file.length();
        // ETag derived from path, modification time and size.
        String ETag = Integer.toHexString( ( file.getAbsolutePath() + file.lastModified() +""+ file.length()).hashCode() );


        HttpResponse hr = new HttpResponse("200 OK", "application/octet-stream", new FileInputStream(file));
        hr.addHeader("Content-Length", "" + fileSize);
        hr.addHeader("ETag", ETag);
        hr.addHeader("Content-Disposition", "filename=\"" + file.getName() + "\"");
        return hr;
    }
}
