/*
 * Serves the help page: render ignores its arguments and returns help.html read from the working
 * directory, with id "help" and title "Help".
 */
package app.netconfig;

import java.io.IOException;
import java.util.Properties;

public class HelpPage implements Page
{
    @Override
    public String getId()
    {
        return "help";
    }

    @Override
    public String getTitle()
    {
        return "Help";
    }

    @Override
    public String render(String id, Properties props, boolean editable) throws IOException
    {
        return TemplateLoader.readWorkingDirFile("help.html");
    }

}
