package app.pin;

import java.util.EnumSet;

/**
 * One pin of a platform. The platform it belongs to is named by its provider (the id the
 * PlatformRegistry knows it by), the connector by the provider's own platform id.
 */
public interface PinDescriptor {

    String getName();

    String getDescription();

    String getCategory();

    /**
     * The PinOption modes the pin supports.
     */
    EnumSet getSupportedModes();

    String getPlatformId();

    String getProviderName();

    default String getConnectorId() {
        return getPlatformId();
    }
}
