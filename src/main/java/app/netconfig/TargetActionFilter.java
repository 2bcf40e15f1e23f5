/*
 * Accepts only target actions not marked hidden, keeping hidden ones out of the dropdown.
 */
package app.netconfig;

import action.ActionFilter;
import action.TargetAction;

class TargetActionFilter implements ActionFilter {
	@Override
	public boolean accept(TargetAction ta) {
		return !ta.isHidden();
	}
	
}
