/*
 * Describes one header pin of a Pi4J platform. The name, description, header position and platform
 * id are fixed at construction, and a Pi4J Pin is bound afterwards by PinRegistry.bindPinInfo.
 * Until that binding happens, or when no Pi4J pin matches the name, the descriptor reports no
 * supported modes.
 */
package app.pin.pi4j;

import app.pin.PinDescriptor;
import app.pin.PinOption;
import app.pin.PinPlatformLoader;

import com.pi4j.io.gpio.Pin;

import java.util.EnumSet;

/**
 * PinDescriptor backed by a Pi4J Pin.
 */
public class Pi4jPinInfo implements PinDescriptor {

    private Pin pi4jPin = null;
    private String name;
    private String description;
    private String category;
    private int address;
    private String platformId;

    public Pi4jPinInfo(String platformId, int address, String name, String description) {
        this.platformId = platformId;
        this.address = address;
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCategory() {
        // Nothing in this class assigns category, so this returns null.
        return category;
    }

    /**
     * Modes are converted from the bound Pi4J pin on every call, so each call returns a fresh set.
     */
    @Override
    public EnumSet getSupportedModes() {
        if (pi4jPin != null) {
            return PinRegistry.convertPinModes(pi4jPin.getSupportedPinModes());
        }
        return EnumSet.noneOf(PinOption.class);
    }

    public void setSupportedModes(EnumSet supportedPinModes) {
        //dont allow this. we grab the Pin's EmunSet
    }

    public void setSupportedEdges(EnumSet supportedPinEdges) {
        //dont allow this. we grab the Pin's EmunSet
    }

    public void setSupportedPullResistances(EnumSet supportedPinResistances) {
    }

    public Pin getPin() {
        return pi4jPin;
    }

    public void setPin(Pin pin) {
        this.pi4jPin = pin;
    }

    @Override
    public String getPlatformId() {
        return this.platformId;
    }

    @Override
    public String getProviderName() {
        // Every instance reports the Pi4J provider name, the same name PinPlatformLoader registers
        // the Pi4J provider under.
        return PinPlatformLoader.pi4jPlatformName;
    }
}
