/*
 * Keeps registered translators in order in one shared, lazily created instance; both methods lock,
 * so concurrent callers see one instance and one list.
 */
package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the translators registered by the start.
 */
public class LocalizationManager {
	private static LocalizationManager instance = null;
	private final List<TextTranslator> translators = new ArrayList<>();

	public static synchronized LocalizationManager getInstance() {
		if (instance == null) {
			instance = new LocalizationManager();
		}
		return instance;
	}

	public synchronized void register(TextTranslator translator) {
		translators.add(translator);
	}
}
