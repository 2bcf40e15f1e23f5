package util;

/**
 * Number helpers.
 */
public class NumberUtil {

	/**
	 * True when the text parses as a decimal number.
	 */
	public static boolean isNumber(String text) {
		if (text == null || text.trim().isEmpty()) {
			return false;
		}
		try {
			Double.parseDouble(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
