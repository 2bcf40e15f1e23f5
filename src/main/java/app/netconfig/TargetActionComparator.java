/*
 * Orders target actions alphabetically by label, ignoring case, for the target action dropdown;
 * both arguments are cast to TargetAction.
 */
package app.netconfig;

import action.TargetAction;

import java.util.Comparator;

class TargetActionComparator implements Comparator {
	public int compareByLabel(TargetAction t1, TargetAction t2) {
		return t1.getLabel().toLowerCase().compareTo(t2.getLabel().toLowerCase());
	}

	@Override
	public int compare(Object o1, Object o2) {
		TargetAction t1 = (TargetAction)o1;
		TargetAction t2 = (TargetAction)o2;
		return compareByLabel(t1, t2);
	}
}
