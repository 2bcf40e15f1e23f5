package app.i18n;

import errors.ControllerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Translates the English texts of the application into the chosen language. Each language is a
 * bundled file i18n/&lt;code&gt;.properties (English text = translation); a text with no
 * translation passes through unchanged.
 */
public class Translator {
	private static Properties texts = new Properties();
	private static Locale locale = Locale.ENGLISH;

	/**
	 * Back to English.
	 */
	public static synchronized void init() {
		texts = new Properties();
		locale = Locale.ENGLISH;
	}

	public static synchronized void setLanguage(String code) throws ControllerException {
		InputStream in = Translator.class.getResourceAsStream("/i18n/" + code + ".properties");
		if (in == null) {
			throw new ControllerException("Unknown language code: " + code);
		}
		Properties loaded = new Properties();
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			loaded.load(reader);
		} catch (IOException e) {
			throw new ControllerException("Cannot read language " + code + ": " + e.getLocalizedMessage(), e);
		}
		texts = loaded;
		locale = Locale.forLanguageTag(code);
	}

	public static synchronized String translate(String text) {
		return text == null ? null : texts.getProperty(text, text);
	}

	public static synchronized Locale getLocale() {
		return locale;
	}
}
