package app.pin;

/**
 * Enables access to the attributes of a PinProvider implementation's host.
 * <p/>
 * A valid PinProvider MUST implement the getAttributes() method to return this object.
 */
public interface PlatformInfo {
    /**
     * Retrieves a value of a Platform attribute/characteristic.
     *
     * @param name name of the attribute.
     * @return the attribute's value.
     */
    String getAttribute(String name);

    /**
     * Retrieves the default attribute's value.
     *
     * @return return default String attribute.
     */
    String getDefaultAttribute();

}
