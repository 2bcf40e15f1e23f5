/*
 * Accepts a channel name only when it is non-empty, has no spaces or special characters, and its
 * first character is not a number by NumberUtil.
 */
package app.digitalio;

import app.settings.SettingValidator;

import util.NumberUtil;
import util.StringUtil;

class OutputNameChecker implements SettingValidator {
	final DigitalInput owner;
	
	OutputNameChecker(DigitalInput input) {
		this.owner = input;
	}

	@Override
	public boolean validate(Object value) {
		String name = value.toString();
		return !name.isEmpty() 
				&& !StringUtil.containsSpecialCharacters(name) 
				&& name.indexOf(" ") == -1 
				&& !NumberUtil.isNumber(name.substring(0, 1));
	}

}
