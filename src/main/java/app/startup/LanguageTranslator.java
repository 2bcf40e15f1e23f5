/*
 * Adapts Translator to the TextTranslator interface, so UI and localization code translate keys by
 * delegating to it.
 */
package app.startup;

import app.i18n.Translator;
import util.TextTranslator;

class LanguageTranslator implements TextTranslator {
	final LanguageLoader loader;

	LanguageTranslator(LanguageLoader loader) {
		this.loader = loader;
	}

	public String translate(String key) {
		return Translator.translate(key);
	}
}
