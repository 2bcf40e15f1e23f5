/*
 * Runs the same test as OutputNameChecker; the isEmpty check runs first, so substring(0, 1) is
 * never reached on an empty name.
 */
package app.digitalio;

import app.settings.SettingValidator;

import util.NumberUtil;
import util.StringUtil;

class OutputNameValidator implements SettingValidator {

	@Override
	public boolean validate(Object value) {
		String name = value.toString();
		return !name.isEmpty() 
				&& !StringUtil.containsSpecialCharacters(name) 
				&& name.indexOf(" ") == -1 
				&& !NumberUtil.isNumber(name.substring(0, 1));
	}

}
