package views;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The views the main window can show; the first one added is the default.
 */
public class ViewRegistry {
	private static final List<JComponent> views = new ArrayList<>();

	public static synchronized void add(JComponent view) {
		views.add(view);
	}

	public static synchronized JComponent getDefaultView() {
		return views.isEmpty() ? null : views.get(0);
	}
}
