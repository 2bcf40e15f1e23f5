package app.core;

import java.util.Locale;

/**
 * The locale of the chosen language, for formatting.
 */
public class LocaleUtil {
	private static Locale locale = Locale.getDefault();

	public static void setLocale(Locale l) {
		locale = l;
	}

	public static Locale getLocale() {
		return locale;
	}
}
