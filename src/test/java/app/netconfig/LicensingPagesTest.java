/*
 * Renders the registration and Dash Echo pages with request parameters and checks that nothing
 * ends up registered or licensed. Malformed registration input is rejected before the licence
 * server is asked, and well-formed input is refused by that server. Before each test the app
 * folder is a new temp folder, two Dash Echo keys are stored, LicenseManager revalidates and
 * ConnectionManager is reset, so keys and connection flags from one test do not carry into the
 * next.
 */
package app.netconfig;

import app.startup.AppContext;
import app.startup.ConnectionManager;
import app.startup.LicenseManager;
import config.AppProperties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;

import static app.netconfig.TestProjects.params;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The registration and Dash Echo pages, behind the licence checks: nothing registers or licenses.
 */
class LicensingPagesTest {
	@TempDir
	File appDir;

	@BeforeEach
	void setUp() {
		System.setProperty("app.dir", appDir.getPath());
		// Two stored keys, so the page reports two licensed seats.
		AppProperties.getInstance().setString("dashEchoKeys", "AAAA-1111,BBBB-2222");
		LicenseManager.getInstance().revalidate();
		ConnectionManager.getInstance().reset();
	}

	/**
	 * Posts a save action with the four registration fields and returns the rendered page.
	 */
	private static String register(String first, String last, String email, String key) throws IOException {
		return new RegistrationPage().render("registrationPage",
				params("action", "save", "firstName", first, "lastName", last, "email", email, "regKey", key), true);
	}

	@Test
	void blankOrMalformedRegistrationFieldsAreInvalid() throws IOException {
		// Each case breaks a single field: a blank first name, a last name of one space, an email
		// with no dot in the domain, an email with a space and no @, an empty key, or a key with a
		// space and a !.
		String[][] cases = { { "", "Doe", "jo@example.com", "ABCD-1234" }, { "Jo", " ", "jo@example.com", "ABCD-1234" },
				{ "Jo", "Doe", "jo@example", "ABCD-1234" }, { "Jo", "Doe", "jo example.com", "ABCD-1234" },
				{ "Jo", "Doe", "jo@example.com", "" }, { "Jo", "Doe", "jo@example.com", "AB CD!" } };
		for (String[] c : cases) {
			String html = register(c[0], c[1], c[2], c[3]);
			assertTrue(html.contains("Invalid Registration!"), String.join("|", c));
			// None of these may reach the licence server, whose refusal text contains refused.
			assertFalse(html.contains("refused"), String.join("|", c));
		}
	}

	@Test
	void filledRegistrationIsRefusedByTheLicenceServer() throws IOException {
		String html = register("Jo", "Doe", "jo@example.com", "abcd-1234-efgh");
		assertTrue(html.contains("refused the registration"), html);
		// The key is shown back upper-cased, so abcd-1234-efgh becomes ABCD-1234-EFGH.
		assertTrue(html.contains("name=\"regKey\" value=\"ABCD-1234-EFGH\""), html);
		assertFalse(AppContext.getInstance().getRegistration().isRegistered());
		// After the refusal no registration key is stored.
		assertEquals("", AppProperties.getInstance().getString("regKey", ""));
	}

	@Test
	void dashEchoPageShowsSeatsAndRefusesKeysAndEnabling() {
		DashEchoPage page = new DashEchoPage();
		// The seat count follows the two stored keys.
		assertTrue(page.render("dashEcho", params(), true).contains("Licensed Seats</td><td>2<"));

		String html = page.render("dashEcho", params("action", "addLicenseKey", "newKey", ""), true);
		assertTrue(html.contains("License Key is required to add."), html);

		// A new key is refused while the app is unregistered and is not added to dashEchoKeys.
		html = page.render("dashEcho", params("action", "addLicenseKey", "newKey", "CCCC-3333"), true);
		assertTrue(html.contains("must be registered to activate Dash Echo Server"), html);
		assertFalse(AppProperties.getInstance().getString("dashEchoKeys", "").contains("CCCC"));

		// Enabling the hub without a licence is refused and leaves auto-connect off.
		html = page.render("dashEcho", params("ecuHubEnabled", "true"), true);
		assertTrue(html.contains("Dash Echo not currently licensed"), html);
		assertFalse(ConnectionManager.getInstance().isAutoConnectEnabled());
	}

	@Test
	void licensingPageListsStoredKeysAsNotValidAndRevalidates() {
		DashEchoPage page = new DashEchoPage();
		String html = page.render("dashEcho.license", params(), true);
		// Each stored key is listed as Not Valid, with the reason from the licence server check
		// placed after a <br>.
		assertTrue(html.contains("<td>Not Valid</td><td>AAAA-1111<br>the licence server at"), html);
		assertTrue(html.contains("BBBB-2222<br>") && html.contains("refused the key check"), html);
		assertTrue(html.contains("name=\"newKey\""), html);

		// The stored keys are replaced and revalidateLicense is posted, so the page lists only
		// DDDD-4444.
		AppProperties.getInstance().setString("dashEchoKeys", "DDDD-4444");
		html = page.render("dashEcho", params("action", "revalidateLicense"), true);
		assertTrue(html.contains("DDDD-4444<br>") && !html.contains("AAAA-1111"), html);
	}
}
