/*
 * Setting listener bound to one provider; it only keeps that provider reference.
 */
package app.digitalio;

import app.settings.SettingListener;

class ProviderSettingsListener implements SettingListener {

	final DigitalOutputProvider myProvider;

	ProviderSettingsListener(DigitalOutputProvider provider) {
		this.myProvider = provider;
	}

}
