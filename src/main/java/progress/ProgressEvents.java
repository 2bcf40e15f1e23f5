/*
 * Maps each progress key to the listeners registered for it and tells them when a task of that key
 * starts or ends. Listeners of a key are called in registration order, and a listener registered
 * twice is called twice.
 */
package progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The listeners of each progress key; fireStart and fireEnd tell those of one key.
 */
public class ProgressEvents {
	private static ProgressEvents instance = null;
	private final Map<String, List<ProgressListener>> listeners = new HashMap<>();

	public static synchronized ProgressEvents getInstance() {
		if (instance == null) {
			instance = new ProgressEvents();
		}
		return instance;
	}

	public synchronized void register(String key, ProgressListener listener) {
		listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
	}

	public void fireStart(String key, String message) {
		for (ProgressListener l : listenersOf(key)) {
			l.onStart(message);
		}
	}

	public void fireEnd(String key, String message) {
		for (ProgressListener l : listenersOf(key)) {
			l.onEnd(message);
		}
	}

	/**
	 * Returns a copy taken under the lock, so the fire methods call listeners outside it and a
	 * listener may register others without changing the running loop. An unknown key gives an
	 * empty list.
	 */
	private synchronized List<ProgressListener> listenersOf(String key) {
		return new ArrayList<>(listeners.getOrDefault(key, new ArrayList<>()));
	}
}
