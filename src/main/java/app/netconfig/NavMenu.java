/*
 * Builds the HTML navigation menu and page content for the served web pages. The constructor fixes
 * the page order and indexes each page by its id. renderPage strips the extension from the request
 * uri to look up a page, and falls back to a placeholder with a random dash image when no page
 * matches. buildMenu emits one table row per page in list order and highlights the selected one.
 * Clients that are not browsers get a shorter menu and a link for reaching the pages from another
 * machine.
 */
package app.netconfig;

import app.startup.AppContext;

import util.NetworkAddress;

import app.config.Defaults;

import app.project.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NavMenu {

	/**
	 * Link target of every menu entry; the page id travels as the pageId query value.
	 */
	String indexPage = "index.html";

	/**
	 * Insertion order here is the order of rows in the menu.
	 */
	List pages = new ArrayList();
	
	/**
	 * Filled from pages after the list is complete. A later page with the same id would replace an
	 * earlier one here, though both stay in the menu list.
	 */
	Map pagesById = new HashMap();

	public NavMenu(){
		pages.add(new ProjectPage());
		pages.add(new NetworkConfigPage());
		pages.add(new CommunicationsPage());
		pages.add(new GpsSettingsPage());

		pages.add(new DashEchoPage());
		pages.add(new DataLoggingPage());
		pages.add(new PinConfigPage());

		pages.add(new ActionManagementPage());
		pages.add(new PreferencesPage());
		pages.add(new RemoteControlPage());
		
		// Checked once at construction, so an instance built before registration keeps this page
		// for its lifetime.
		if(!AppContext.getInstance().getRegistration().isRegistered()) {
			pages.add(new RegistrationPage());
		}

		pages.add(new SystemPage());

		pages.add(new ApiDocsPage());
		pages.add(new HelpPage());

		for(Page p: (List<Page>) pages){
			pagesById.put(p.getId(), p);
		}
	}

	public String renderPage(String uri, Properties queryValues, boolean isBrowser) throws IOException {
		// Cuts at the first dot, so "system.html" looks up "system" and "a.b.html" looks up "a".
		String pageId = stripSuffix(uri);
		Page thePage = (Page) pagesById.get(pageId);
		if(thePage == null) {
			return buildPlaceholder(isBrowser);
		} else {
			return thePage.render(uri, queryValues, isBrowser);
		}
	}

	private String remoteAccessTip() {
		String remoteAccessUrl = NetworkAddress.getLocalAddress();
		int port = Defaults.port;
		// With no local address the tip is empty, so neither the link nor the project hint is
		// shown.
		if(remoteAccessUrl == null){
			return "";
		}
		if (port == 80) {
			remoteAccessUrl = "http://" + remoteAccessUrl + "/";			
		} else {
			remoteAccessUrl = "http://" + remoteAccessUrl + ":" + port + "/";
		}
		remoteAccessUrl = "<a target=\"_new\" href=\"" + remoteAccessUrl + "\">" + remoteAccessUrl + "</a>";

		// The Project Management hint is added only while no project is open.
		if (Project.getCurrent() == null) {
			remoteAccessUrl = remoteAccessUrl + "<br>To get started, go to <a href=\"/index.html?pageId=project\">Project Management</a>";
		}
		return "<br><br>Tip: For an improved experience, access this from your PC's browser at:<br>" + remoteAccessUrl;

	}

	private String stripSuffix(String uri) {
		if(uri.indexOf(".") != -1){
			return uri.substring(0, uri.indexOf("."));
		}
		return uri;
	}

	private String buildPlaceholder(boolean isBrowser) {
		String content = "";

		// The placeholder leads with the open-a-project step whenever no project is current.
		if(Project.getCurrent() == null){
			content = content + "Step 1: You must open a TunerStudio Project.<br>Click <a href=\"/index.html?pageId=project\">Project Management</a>.<br><br>";
		}

		if (!isBrowser) {
			// Math.round(random * 1000) % 3 picks dash0, dash1 or dash2. Only clients that are not
			// browsers get the remote access tip.
			content = content + "<img src=\"images/dash" + Math.round(Math.random() * 1000) % 3 + "-400.png\">" + remoteAccessTip();
		} else {
			content = content + "<img src=\"images/dash" + Math.round(Math.random() * 1000) % 3 + "-400.png\">";
		}
		return content;
	}


	public String buildMenu(String selectedId, boolean isBrowser) {
		StringBuilder builder = new StringBuilder();

		builder.append("<table>");

		for(Page p: (List<Page>) pages){
			// Clients that are not browsers skip pages hidden by isVisibleInMenu. Browsers see
			// every page.
			if(!isBrowser && !isVisibleInMenu(p.getId())){
				continue;
			}
			appendMenuItem(builder, p, selectedId);
		}

		builder.append("</table>");

		return builder.toString();
	}

	// Pages hidden from the menu for clients that are not browsers.
	private boolean isVisibleInMenu(String pageId) {
		return !(pageId.equals("apis") || pageId.equals("remoteControl"));
	}

	private void appendMenuItem(StringBuilder builder, Page p, String selectedId) {
		// Drops the extension from the selected id, so "project.html" highlights the page whose id
		// is "project".
		if(selectedId.contains(".")){
			selectedId = selectedId.substring(0, selectedId.indexOf("."));
		}
		// The only difference between the two branches is the "selected" class on the cell.
		if(selectedId.equals(p.getId())){
			builder.append("<tr><td class=\"selected\" ><a href=\"")
			.append(indexPage)
			.append("?pageId=")
			.append(p.getId())
			.append("\">")
			.append(p.getTitle())
			.append("</a></td></tr>");			
		} else {
			builder.append("<tr><td><a href=\"")
			.append(indexPage)
			.append("?pageId=")
			.append(p.getId())
			.append("\">")
			.append(p.getTitle())
			.append("</a></td></tr>");
		}
	}
}
