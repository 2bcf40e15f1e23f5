/*
 * Renders pages through IndexPageHandler as GET requests for /index.html, using a pageId parameter
 * and a user-agent header. Each page is requested once with a browser agent and once with the
 * Dash/1.0 agent. Every response must be 200 OK, fill the template's $ placeholders and link to
 * the help page. The two agents must get different font sizes and menu entries, and an unknown
 * page id must produce a placeholder page.
 */
package app.netconfig;

import R.IndexPageHandler;

import app.config.Defaults;

import config.AppPaths;

import http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every page of the menu renders through the index page, for a browser and for a plain client.
 */
class IndexPageTest {

	@BeforeAll
	static void setUp() throws IOException {
		System.setProperty("app.dir", Files.createTempDirectory("app-B").toString());
		// Port 18210, the web folder and the name are handed to Defaults before any handler is
		// built.
		Defaults.init(18210, AppPaths.getWebDir(), "Test");
	}

	private static String render(IndexPageHandler handler, String pageId, String userAgent) throws IOException {
		Properties header = new Properties();
		header.put("user-agent", userAgent);
		Properties parms = new Properties();
		parms.put("pageId", pageId);
		// The final empty Properties is the remaining argument. The status must be the full text
		// "200 OK", and pageId serves as the failure message.
		HttpResponse response = handler.handle("/index.html", "GET", header, parms, new Properties());
		assertEquals("200 OK", response.status, pageId);
		return new String(response.data.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void everyMenuPageRenders() throws IOException {
		IndexPageHandler handler = new IndexPageHandler();
		// Every page on NavMenu's raw list, cast to List<Page>, is rendered with both agents.
		for (Page page : (List<Page>) new NavMenu().pages) {
			for (String agent : new String[]{"Mozilla/5.0", "Dash/1.0"}) {
				String html = render(handler, page.getId(), agent);
				assertTrue(html.contains("pageId=help"), page.getId());
				for (String placeholder : new String[]{"$Menu", "$WorkSpace", "$AppName", "$UpdateAvailable"}) {
					assertFalse(html.contains(placeholder), page.getId() + " " + placeholder);
				}
				// The images/dash picture belongs to the unknown-page response, so a known page
				// showing it was not found.
				assertFalse(html.contains("images/dash"), page.getId() + " got the placeholder");
			}
		}
	}

	@Test
	void browserAndPlainClientsDiffer() throws IOException {
		IndexPageHandler handler = new IndexPageHandler();
		String browser = render(handler, "help", "Mozilla/5.0");
		String plain = render(handler, "help", "Dash/1.0");
		assertTrue(browser.contains("font-size: 14px;") && !browser.contains("font-size: 10px;"));
		assertTrue(plain.contains("font-size: 10px;"));
		assertTrue(browser.contains("pageId=apis") && browser.contains("pageId=remoteControl"));
		// The apis and remoteControl entries are left out for the plain client.
		assertFalse(plain.contains("pageId=apis") || plain.contains("pageId=remoteControl"));
		// noSuchPage is not a menu id, so the placeholder page comes back, still with status 200.
		String placeholder = render(handler, "noSuchPage", "Mozilla/5.0");
		assertTrue(placeholder.contains("images/dash") && placeholder.contains("Step 1: You must open a "), placeholder);
	}
}
