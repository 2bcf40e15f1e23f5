/*
 * Serves the API documentation by returning api.html read from the working directory, ignoring all
 * request parameters and the local flag.
 */
package app.netconfig;

import java.io.IOException;
import java.util.Properties;

public class ApiDocsPage implements Page {
	@Override
	public String getId() {
		return "apis";
	}

	@Override
	public String getTitle() {
		return "API's";
	}

	@Override
	public String render(String pageId, Properties allRequestParameters, boolean isLocal) throws IOException {
		return TemplateLoader.readWorkingDirFile("api.html");
	}
}
