package app.settings;

/**
 * Attached to a setting by the function that owns it.
 */
public interface SettingListener {
}
