/*
 * PlatformInfo for a Pi4J host. PlatformName is the fixed Pi4J provider name, and HardwareModel is
 * the label of the platform Pi4J detects, read again on each call. Pi4jPinProvider creates one
 * instance and keeps it as its attributes.
 */
package app.pin.pi4j;

import app.pin.PinPlatformLoader;
import app.pin.PlatformInfo;

import com.pi4j.platform.Platform;
import com.pi4j.platform.PlatformManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a PlatformInfo instance that is returned by the Pi4J library.
 * This will process information about the host computer.
 */
public class Pi4jPlatformInfo implements PlatformInfo {

    List attributeNames = new ArrayList();

    protected Pi4jPlatformInfo() {
        attributeNames.add("PlatformName");
        attributeNames.add("HardwareModel");
    }

    @Override
    public String getAttribute(String attrName) {

        switch (attrName) {
            case "PlatformName":
                return PinPlatformLoader.pi4jPlatformName;
            case "HardwareModel":
                Platform platform = PlatformManager.getPlatform();
                return platform.getLabel();
            // Unknown or differently cased names get this message, not null.
            default:
                return "Unsupported attribute: " + attrName;
        }
    }

    @Override
    public String getDefaultAttribute() {
        return getAttribute("PlatformName");
    }
}
