/*
 * Returns remoteControl.html read from the working directory rather than the templates, followed
 * by a Popout link that opens the same page in a new window.
 */
package app.netconfig;

import java.io.IOException;
import java.util.Properties;

public class RemoteControlPage implements Page {

    @Override
    public String getId() {
        return "remoteControl";
    }

    @Override
    public String getTitle() {
        return "Remote Control";
    }

    @Override
    public String render(String pageId, Properties httpRequestParams, boolean connected) throws IOException {
        String remoteHTML = TemplateLoader.readWorkingDirFile("remoteControl.html");
        return remoteHTML + "<br><br><a href=\"/remoteControl.html\" target=\"_new\">Popout</a>";
    }
}
