/*
 * Both return a new mutable ArrayList, and a null Iterable yields an empty list.
 */
package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copies of name collections as lists.
 */
public class CollectionUtil {

	public static List<String> toList(Iterable<String> names) {
		List<String> list = new ArrayList<>();
		if (names != null) {
			for (String name : names) {
				list.add(name);
			}
		}
		return list;
	}

	public static List<String> sortedCopy(Iterable<String> names) {
		List<String> list = toList(names);
		// The order ignores case, so b, A, c becomes A, b, c.
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
}
