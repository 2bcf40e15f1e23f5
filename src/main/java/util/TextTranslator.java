package util;

/**
 * Translates a text of the user interface into the chosen language.
 */
public interface TextTranslator {
	String translate(String key);
}
