/*
 * Holds a fixed, ordered list of target actions, built once when the class loads. Each action
 * pairs the value a user action stores and the label the lists show with a runnable that calls
 * into AppContext, TaskScheduler or AppController. Callers take the single instance, then either
 * pick a list through an ActionFilter or look one action up by its saved value. Actions are added
 * only in the constructor, so the list never changes afterwards.
 */
package action;

import app.AppController;
import app.datalog.TaskScheduler;
import app.startup.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's own actions that a user action can run. Those that start desktop programs
 * are hidden where the OS is not Linux.
 */
public class TargetActionRegistry {
	/**
	 * Created eagerly at class load, so getInstance needs no lock.
	 */
	private static final TargetActionRegistry instance = new TargetActionRegistry();
	private final List<TargetAction> actions = new ArrayList<>();

	private TargetActionRegistry() {
		// An unset os.name falls back to "", which counts as not Linux. For example, "Windows 10"
		// lowercased has no "linux", so the three desktop actions below are hidden.
		boolean notLinux = !System.getProperty("os.name", "").toLowerCase().contains("linux");
		// AppContext.getInstance() is looked up only when the action runs, not when it is
		// registered.
		actions.add(new TargetAction("moveLeft", "Dashboard: Move Left", false, () -> AppContext.getInstance().moveLeft()));
		actions.add(new TargetAction("moveRight", "Dashboard: Move Right", false, () -> AppContext.getInstance().moveRight()));
		actions.add(new TargetAction("moveUp", "Dashboard: Move Up", false, () -> AppContext.getInstance().moveUp()));
		actions.add(new TargetAction("moveDown", "Dashboard: Move Down", false, () -> AppContext.getInstance().moveDown()));
		actions.add(new TargetAction("startDataLog", "Data Log: Start", false, TaskScheduler::startLogging));
		actions.add(new TargetAction("stopDataLog", "Data Log: Stop", false, TaskScheduler::stopLogging));
		actions.add(new TargetAction("exitApp", "Exit Application", false, () -> AppController.getInstance().exitApp()));
		actions.add(new TargetAction("shutdown", "Shut Down System", false, () -> AppController.getInstance().shutdown()));
		actions.add(new TargetAction("exitToLxPanel", "Exit to Desktop", notLinux, () -> AppController.getInstance().exitToLxPanel()));
		actions.add(new TargetAction("startLxPanel", "Start Desktop Panel", notLinux, () -> AppController.getInstance().startLxPanel()));
		actions.add(new TargetAction("startTerminal", "Open Terminal", notLinux, () -> AppController.getInstance().startTerminal()));
	}

	public static TargetActionRegistry getInstance() {
		return instance;
	}

	/**
	 * Returns a new list in registration order. Hidden actions are kept unless the filter rejects
	 * them, because the registry never checks isHidden itself.
	 */
	public List<TargetAction> getTargetActions(ActionFilter filter) {
		List<TargetAction> out = new ArrayList<>();
		for (TargetAction ta : actions) {
			if (filter.accept(ta)) {
				out.add(ta);
			}
		}
		return out;
	}

	/**
	 * The action of that value, or null.
	 */
	public TargetAction get(String value) {
		for (TargetAction ta : actions) {
			// Matching is exact and case-sensitive, and the first match wins. A null value matches
			// nothing, since equals(null) is false.
			if (ta.getValue().equals(value)) {
				return ta;
			}
		}
		return null;
	}
}
