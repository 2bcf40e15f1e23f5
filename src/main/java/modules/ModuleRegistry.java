package modules;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules the start registered, in order.
 */
public class ModuleRegistry {
	private static final List<Object> modules = new ArrayList<>();

	public static synchronized void add(Object module) {
		modules.add(module);
	}
}
