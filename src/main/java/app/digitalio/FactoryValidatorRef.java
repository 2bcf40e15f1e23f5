/*
 * A setting validator holding its factory; getSettings attaches it to the function-name setting.
 */
package app.digitalio;

import app.settings.SettingValidator;

class FactoryValidatorRef implements SettingValidator {
	final DigitalInputFactory factory;
	
	FactoryValidatorRef(DigitalInputFactory factory) {
		this.factory = factory;
	}

}
