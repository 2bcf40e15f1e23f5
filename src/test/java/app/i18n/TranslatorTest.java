/*
 * Checks three things about Translator: setLanguage refuses an unknown code with
 * ControllerException and leaves German active; a known English text is translated into German
 * while an unknown text comes back unchanged; and switching back to English returns the source
 * text.
 */
package app.i18n;

import errors.ControllerException;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class TranslatorTest {

	@Test
	void unknownCodeIsRefusedAndKeepsTheLanguage() throws Exception {
		Translator.init();
		Translator.setLanguage("de");
		assertThrows(ControllerException.class, () -> Translator.setLanguage("xx"));
		assertEquals(Locale.GERMAN, Translator.getLocale());
		assertEquals("Ein Name ist erforderlich.", Translator.translate("Name is required."));
		assertEquals("No such text", Translator.translate("No such text"));

		Translator.setLanguage("en");
		assertEquals("Name is required.", Translator.translate("Name is required."));
	}
}
