package app.settings;

/**
 * Checks a value offered for a setting. A validator that only holds its owner accepts every value.
 */
public interface SettingValidator {

	default boolean validate(Object value) {
		return true;
	}
}
