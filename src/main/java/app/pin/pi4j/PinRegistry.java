/*
 * Maps between Pi4J pins and this library's pin descriptors and enums for whichever board Pi4J
 * detects. findPinByName and allPins pick each board's Pi4J pin table by platform: the Raspberry
 * Pi uses the Broadcom-numbered table, and unknown platforms fall back to RaspiPin. bindPinInfo
 * attaches a Pi4J pin to a Pi4jPinInfo, and the three convert methods translate Pi4J mode, edge
 * and pull-resistance sets into this library's enums by constant name.
 */
package app.pin.pi4j;

import app.pin.PinDescriptor;
import app.pin.PinEdge;
import app.pin.PinOption;
import app.pin.PinResistance;

import util.AppLog;

import com.pi4j.io.gpio.BananaPiPin;
import com.pi4j.io.gpio.BananaProPin;
import com.pi4j.io.gpio.BpiPin;
import com.pi4j.io.gpio.NanoPiPin;
import com.pi4j.io.gpio.OdroidC1Pin;
import com.pi4j.io.gpio.OrangePiPin;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinMode;
import com.pi4j.io.gpio.RaspiBcmPin;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.platform.Platform;
import com.pi4j.platform.PlatformManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * Utility class to register all PinInfo instances.
 * <p>
 * This will be made available through the PinProvider platform abstraction.
 */
public class PinRegistry {

    private static final Comparator addressComparator = new PinAddressComparator();



    /**
     * Sets the Pi4J pin first, and Pi4jPinInfo.getSupportedModes later converts that pin's modes
     * on demand. The descriptor passed in is returned.
     */
    public static PinDescriptor bindPinInfo(Pin pin, Pi4jPinInfo pinInfo) {
        pinInfo.setPin(pin);
        pinInfo.setSupportedModes(convertPinModes(pin.getSupportedPinModes()));
        pinInfo.setSupportedEdges(convertPinEdges(pin.getSupportedPinEdges()));
        pinInfo.setSupportedPullResistances(convertPullResistances(pin.getSupportedPinPullResistance()));
        return pinInfo;
    }

    /**
     * Translates by constant name, so Pi4J DIGITAL_INPUT becomes PinOption.DIGITAL_INPUT. A Pi4J
     * mode with no PinOption of the same name makes valueOf throw; it is logged and left out, so
     * the result can be smaller than the input, and an empty input gives an empty set.
     */
    public static EnumSet convertPinModes(EnumSet pinModes) {
        EnumSet supportedModes = EnumSet.noneOf(PinOption.class);
        /* This iteration is in place because we not ever implementation has all options enumerated */
        Iterator options = pinModes.iterator();
        while(options.hasNext()){
            PinMode mode = (PinMode)options.next();
            try {
                PinOption implOpt = PinOption.valueOf(mode.name());
                supportedModes.add(implOpt);
            } catch (Exception e){
                AppLog.error("Invalid PinMode: " + mode.name());
            }
        }
        return supportedModes;
    }

    /**
     * Edges use the same name mapping: each Pi4J edge maps to the PinEdge constant of the same
     * name, and unmatched edges are logged and dropped.
     */
    public static EnumSet convertPinEdges(EnumSet pinEdges) {
        EnumSet supportedEdges = EnumSet.noneOf(PinEdge.class);
        /* This iteration is in place because we not ever implementation has all options enumerated */
        Iterator options = pinEdges.iterator();
        while (options.hasNext()) {
            com.pi4j.io.gpio.PinEdge pinEdge = (com.pi4j.io.gpio.PinEdge) options.next();
            try {
                PinEdge implEdge = PinEdge.valueOf(pinEdge.name());
                supportedEdges.add(implEdge);
            } catch (Exception e) {
                AppLog.error("Invalid PinEdge: " + pinEdge.name());
            }
        }
        return supportedEdges;
    }

    /**
     * Pull resistances use the same mapping, into this package's PinResistance enum rather
     * than Pi4J's.
     */
    public static EnumSet convertPullResistances(EnumSet pinPullResistance) {
        EnumSet pullResistances = EnumSet.noneOf(PinResistance.class);

        Iterator options = pinPullResistance.iterator();
        while (options.hasNext()) {
            com.pi4j.io.gpio.PinPullResistance pinResistance = (com.pi4j.io.gpio.PinPullResistance) options.next();
            try {
                PinResistance implResistance = PinResistance.valueOf(pinResistance.name());
                pullResistances.add(implResistance);
            } catch (Exception e) {
                AppLog.error("Invalid PinPullResistance: " + pinResistance.name());
            }
        }

        return pullResistances;
    }

    /**
     * Looks up the Pi4J pin with the given name (e.g. 'GPIO 7') on the current platform.
     *
     * @param name
     * @return our Pin definition
     */
    public static Pin findPinByName(String name) {
        // The platform is read from PlatformManager on each call. getPinByName gives null for a
        // name the table lacks, and registerPin in Pi4jPinProvider skips binding in that case.
        Platform platform = PlatformManager.getPlatform();

        switch (platform) {
            case RASPBERRYPI:
                // Broadcom-numbered names, matching the provider that Pi4jPinProvider installs for
                // this platform.
                return RaspiBcmPin.getPinByName(name);
            case BANANAPI:
                return BananaPiPin.getPinByName(name);
            case BANANAPRO:
                return BananaProPin.getPinByName(name);
            case BPI:
                return BpiPin.getPinByName(name);
            case ODROID:
                return OdroidC1Pin.getPinByName(name);
            case ORANGEPI:
                return OrangePiPin.getPinByName(name);
            case NANOPI:
                return NanoPiPin.getPinByName(name);
            default:
                // Any other platform falls back to the Raspberry Pi pin table.
                return RaspiPin.getPinByName(name);
        }
    }

    public static Pin[] allPins() {
        Platform platform = PlatformManager.getPlatform();

        Pin[] pins;

        switch (platform) {
            case RASPBERRYPI:
                pins = RaspiBcmPin.allPins();
                break;
            case BANANAPI:
                pins = BananaPiPin.allPins();
                break;
            case BANANAPRO:
                pins = BananaProPin.allPins();
                break;
            case BPI:
                pins = BpiPin.allPins();
                break;
            case ODROID:
                pins = OdroidC1Pin.allPins();
                break;
            case ORANGEPI:
                pins = OrangePiPin.allPins();
                break;
            case NANOPI:
                pins = NanoPiPin.allPins();
                break;
            default:
                pins = RaspiPin.allPins();
                break;
        }

        // Sorted by the number after the space in each name, so 'GPIO 2' comes before 'GPIO 10'; a
        // name not of that form makes the comparator throw NumberFormatException.
        Arrays.sort(pins, new PinNameNumberComparator());
        return pins;
    }
}
