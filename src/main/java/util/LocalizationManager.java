package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the translators of the application; translate() asks the last one registered.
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

	public synchronized String translate(String key) {
		return translators.isEmpty() ? key : translators.get(translators.size() - 1).translate(key);
	}
}
