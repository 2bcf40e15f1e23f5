/*
 * Fallback PlatformInfo that answers fixed placeholder strings when no hardware information is
 * available. getAttribute matches attribute names exactly, and getDefaultAttribute returns the
 * answer for PlatformName.
 */
package app.pin;

import java.util.ArrayList;
import java.util.List;

/**
 * Default Platform Info that just returns 'nothing' on information calls.
 */
public class DefaultPlatformInfo implements PlatformInfo {
    List attributeNames = new ArrayList();

    public DefaultPlatformInfo() {
        attributeNames.add("PlatformName");
        attributeNames.add("HardwareModel");
    }

    @Override
    public String getAttribute(String attrName) {
        switch (attrName) {
            case "PlatformName":
                return "Uninitialized";
            case "HardwareModel":
                return "No Hardware Found";
            default:
                // Any other name, including one that differs only in case, gets this message
                // rather than null or an exception.
                return "Unsupported attribute: " + attrName;
        }
    }

    @Override
    public String getDefaultAttribute() {
        return getAttribute("PlatformName");
    }
}
