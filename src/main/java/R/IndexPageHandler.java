/*
 * Builds the main HTML page for each request. It loads index.html from the web root, fills in the
 * update banner and the application name, and picks a larger-font variant for browser user agents.
 * It then substitutes the $Menu and $WorkSpace placeholders with output from a NavMenu instance
 * for the requested pageId. Read failures become 404 plain-text replies.
 */
package R;

import app.AppController;
import app.startup.AppInfo;

import app.netconfig.NavMenu;

import http.HttpResponse;

import app.config.Defaults;
import server.RequestHandler;

import files.FileUtil;

import util.StringUtil;

import config.AppProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class IndexPageHandler implements RequestHandler {
    /**
     * Hold the normal and browser variants from the most recent load; loadHtml rewrites both on
     * every call.
     */
    String htmlCache = null;
    String browserHtmlCache = null;
    NavMenu workSpaceRenderer = new NavMenu();
    /**
     * Placeholder text in index.html that is replaced with either the update banner or nothing.
     */
    public static String updatePlaceholder = "$UpdateAvailable";
    public static String useBrowserPlaceholder = "$UseBrowser";

    @Override
    public String getName() {

        return "index.html";
    }

    @Override
    public HttpResponse handle(String uri, String method, Properties header, Properties parms, Properties files) {

        try {

            String pageToLoad = parms.getProperty("pageId", "");
            // With no user-agent header the default "Mozilla" applies, so such requests get the
            // browser variant.
            String useragent = header.getProperty("user-agent", "Mozilla");
            boolean useBrowser = false;
            if(useragent.startsWith("Mozilla") || useragent.startsWith("Opera")){
                useBrowser = true;
            }
            String html = loadHtml(useBrowser);
            // Menu and workspace are filled in per request after loading, so the stored variants
            // never hold page-specific content.
            html = StringUtil.replacePlaceholder(html, "$Menu", workSpaceRenderer.buildMenu(pageToLoad, useBrowser));
            html = StringUtil.replacePlaceholder(html, "$WorkSpace", workSpaceRenderer.renderPage(pageToLoad, parms, useBrowser));

            HttpResponse hr = new HttpResponse("200 OK", "text/html", html);
            hr.addHeader("Content-Language", "en");
            return hr;
        } catch (FileNotFoundException ex) {

            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // keep its separate message; both cases reply 404.
            return new HttpResponse("404 Not Found", "text/plain", "Error 404, file not found.");
        } catch (IOException e) {

            return new HttpResponse("404 Not Found", "text/plain", "Error 404, unable to read file.");
        }

    }

    /**
     * Reads index.html as UTF-8, resolves the update banner, derives the browser copy and then
     * fills $AppName in both copies. The copy is taken before $AppName is substituted, which is
     * why the name is filled into each variant separately.
     */
    private String loadHtml(boolean useBrowser) throws IOException{
        // Always reloads the page from disk.
        if(true || htmlCache != null) {
            File indexPage = new File(Defaults.getServer().getWebRoot(), "index.html");
            if(!indexPage.exists()){
                throw new FileNotFoundException("index.html not found in working dir.");
            }

            byte[] fileBytes = FileUtil.readBytes(indexPage);
            htmlCache = new String(fileBytes, "UTF-8");

            if(AppController.getInstance().getUpdateManager().isUpdateAvailable() ) {
                htmlCache = StringUtil.replacePlaceholder(htmlCache, updatePlaceholder, "<br><img src=\"images/exclamation.png\"> <strong><a href=\"/index.html?pageId=system\">Update Available!</a></strong>");
            } else {
                htmlCache = StringUtil.replacePlaceholder(htmlCache, updatePlaceholder, "");
            }

            //Create a cache for firefox and chrome browser bodies which need a larger font size.
            browserHtmlCache  = StringUtil.replaceAll(htmlCache, "font-size: 10px;", "font-size: 14px;");

            // For example, appName "App" and version "2.1" give "App 2.1".
            String appAndVersion = AppInfo.appName + " " + AppProperties.version;
            htmlCache = StringUtil.replacePlaceholder(htmlCache, "$AppName" , appAndVersion);
            browserHtmlCache = StringUtil.replacePlaceholder(browserHtmlCache, "$AppName" , appAndVersion);
        }
        if(useBrowser){
            return browserHtmlCache;
        } else {
            return htmlCache;
        }
    }

}
