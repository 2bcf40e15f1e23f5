package app.pin;

import app.settings.SettingException;

import com.efiAnalytics.iopins.config.PinConfiguration;

/**
 * One configured use of pins by a pin function.
 */
public interface PinFunctionInstance {

    void initialize() throws PinFunctionException;

    boolean isInitialized();

    void dispose();

    void setSetting(String name, Object value) throws SettingException;

    boolean validate() throws SettingException;

    Object getSetting(String name) throws SettingException;

    PinConfiguration getPinConfiguration(int index);

    /**
     * Pins the instance requires.
     */
    int getChannelCount();

    /**
     * Pins the instance can use, required and optional.
     */
    int getMaxInstances();

    String describe();

    String getTypeName();

    String getName();
}
