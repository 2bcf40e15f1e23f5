package util;

import java.util.Locale;

/**
 * String helpers. replace, replaceAll, replaceVariable and replacePlaceholder all replace every
 * literal occurrence (no regular expressions).
 */
public class StringUtil {

	public static String replace(String text, String target, String replacement) {
		if (text == null || target == null || target.isEmpty()) {
			return text;
		}
		return text.replace(target, replacement == null ? "" : replacement);
	}

	public static String replaceAll(String text, String target, String replacement) {
		return replace(text, target, replacement);
	}

	public static String replaceVariable(String text, String variable, String value) {
		return replace(text, variable, value);
	}

	public static String replacePlaceholder(String text, String placeholder, String value) {
		return replace(text, placeholder, value);
	}

	/**
	 * True when the text holds a character other than a letter, a digit, '_' or a space.
	 */
	public static boolean containsSpecialCharacters(String text) {
		if (text == null) {
			return false;
		}
		for (char c : text.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && c != '_' && c != ' ') {
				return true;
			}
		}
		return false;
	}

	/**
	 * A byte count in B, KB, MB, GB or TB (1024 steps), with one decimal above bytes.
	 */
	public static String formatBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return format(value, 1) + " " + units[unit];
	}

	/**
	 * The text with &, <, >, " and ' written as HTML entities, for page text and attribute values; null gives "".
	 */
	public static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String format(double value, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", value);
	}
}
