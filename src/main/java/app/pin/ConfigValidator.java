package app.pin;

/**
 * Enable a field to identify if it is a single option field.
 */
public class ConfigValidator {

    /**
     * Very specific utility method to determine if a pin settings field should be 'frozen'
     * or not.
     *
     * Platform and Connector IDs are single-option fields when there is at most one available
     * implementation to choose from.
     */
    public static boolean isSingleOptionField(String fieldName) {

        // Frozen when zero or one platform is registered.
        if(fieldName.equals("Platform ID")) {
            if (PlatformRegistry.getInstance().getPlatformIds().size() <= 1) {
                return true;
            }
        } else if (fieldName.equals("Connector ID")) {
            // Frozen when no platform exists, or when the single platform has at most one
            // connector; with several platforms it stays editable.
            if (PlatformRegistry.getInstance().getPlatformIds().size() == 0) {
                return true;
            } else if (PlatformRegistry.getInstance().getPlatformIds().size() == 1) {
                String platform = PlatformRegistry.getInstance().getPlatformIds().get(0);
                if( PlatformRegistry.getInstance().getConnectorIds(platform).size() <= 1){
                    return true;
                }
            }
        } else {
            // Any other field name is never frozen.
            return false;
        }
        return false;
    }
}
