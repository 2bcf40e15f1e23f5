package app.pin;

import app.pin.pi4j.Pi4jPinProvider;
import app.simulated.SimulatedSocketProvider;
import util.AppLog;
import util.Platform;

/**
 * Static utility to load pin provider.  This will be the main entry point for the
 * core pin library to start the process of binding pin hardware to the pin library.  It does this
 * by loading the PinProvider implementation plugin
 */
public class PinPlatformLoader {

    /**
     * Pi4jPinInfo and Pi4jPlatformInfo report this same provider name.
     */
    static public String pi4jPlatformName = "pi4j";
    static public String unassignedName = "Unassigned";
    static public String simulatedPlatformName = "Simulated";
    static public String socketsConnectorName = "Sockets";

    /**
     * Initializing the platform is dependent on where we are running.
     */
    static public boolean initPlatform() {
        // Pi4J is preferred; the simulated provider is registered only when Pi4J is not supported,
        // never as a fallback.
        if (Platform.supportsPi4j()) {
            try {
                PlatformRegistry.getInstance().addProvider(pi4jPlatformName, new Pi4jPinProvider());
                AppLog.info("init Pi4J Pin Platform");
                return true;
            } catch (Exception e) {
                // If the Pi4J provider fails to construct, nothing is registered and the simulated
                // platform is not tried.
                return false;
            }
        } else if (Platform.supportsSimulatedPins()) {
            PlatformRegistry.getInstance().addProvider(simulatedPlatformName, new SimulatedSocketProvider());
            AppLog.info("init Simulated Socket Pin Platform");
            return true;
        }

        return false;
    }
}
