/*
 * Static helpers around pin descriptors and pin function configuration: sorting by name suffix,
 * applying a filter, building default mode and edge sets, turning a configured PinFunctionInstance
 * into a PinFunctionConfig, and filling a PinConfiguration with the first registered platform and
 * connector. The only state is two shared comparators.
 */
package app.pin;

import app.settings.Setting;
import app.settings.SettingException;
import util.AppLog;

import com.efiAnalytics.iopins.config.PinConfiguration;
import com.efiAnalytics.iopins.config.PinFunctionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class PinUtils {
    private static Comparator stringSuffixComparator = new StringSuffixComparator();
    private static Comparator pinSuffixComparator = new PinSuffixComparator();
    /**
     * Sorts a List of PinDescriptor Objects by the numeric suffix of the pin names.
     */
    public static List sortPins (List pins) {
        //use Collections.Sort()
        Collections.sort(pins, pinSuffixComparator);
        // Sorts in place and returns the same list; every element must be a PinDescriptor whose
        // name ends in one or two digits.
        return pins;
    }

    /**
     * Filters a pin by settings
     *
     */
    public static boolean matchesFilter (PinDescriptor pin, PinFilter filter) {
       // All matching logic lives in the filter; a null filter throws NullPointerException.
       return filter.accepts(pin);
    }

    /**
     * Process of populating the Default Digital Modes.
     */
    public static EnumSet defaultDigitalModes() {
        // A new set is built on each call, so callers may change it without affecting other
        // callers.
        EnumSet modes = EnumSet.noneOf(PinOption.class);
        modes.add(PinOption.DIGITAL_INPUT);
        modes.add(PinOption.DIGITAL_OUTPUT);
        return modes;
    }

    /**
     * Process of populating the Default Interrupt Modes.
     */
    public static EnumSet interruptEdgeModes() {
        EnumSet modes = EnumSet.noneOf(PinEdge.class);
        modes.add(PinEdge.BOTH);
        modes.add(PinEdge.FALLING);
        modes.add(PinEdge.RISING);
        return modes;
    }

    /**
     * This is a helper utility method to construct a PinFunctionConfig from the settings on an existing PinFunctionInstance.
     */
    public static PinFunctionConfig buildFunctionConfig(PinFunctionInstance pinFunctionInstance){
        // The type name must be registered in PinFunctionRegistry, because that function supplies
        // the list of setting names to copy.
        PinFunction pinFunction = PinFunctionRegistry.getInstance().getFunction(pinFunctionInstance.getTypeName());

        PinFunctionConfig functionConfig = new PinFunctionConfig();
        functionConfig.setFunctionName(pinFunctionInstance.getTypeName());
        functionConfig.setInstanceName(pinFunctionInstance.getName());

        List<Setting> settings = pinFunction.getSettings();
        for (Setting setting : settings){

            try {
                // Only non-null values are copied; a setting that fails to read is logged and
                // skipped, so the remaining settings are still copied.
                Object settingValue = pinFunctionInstance.getSetting(setting.getName());
                if (settingValue != null) {
                    functionConfig.setSetting(setting.getName(), settingValue);
                }
            } catch (SettingException e) {
                AppLog.error("PinFunction:: " + pinFunctionInstance.getTypeName() + ":" + pinFunctionInstance.getName() + ", Failed to get PinFuction setting " + setting.getName() + "! Error: " + e.getLocalizedMessage());
            }
        }

        //get required pin configurations
        List<PinConfiguration> pinConfigurations = new ArrayList();
        // Channels below getChannelCount are required and are added even when their configuration
        // is null.
        for (int i=0; i < pinFunctionInstance.getChannelCount(); i++) {
            pinConfigurations.add(pinFunctionInstance.getPinConfiguration(i));
        }

        //get optional pin configurations
        for (int i = pinFunctionInstance.getChannelCount(); i < pinFunctionInstance.getMaxInstances(); i++) {
            // Optional channels up to getMaxInstances are added only when set. With 2 channels, a
            // maximum of 4 and only channel 3 configured, the array holds channels 0, 1 and 3, so
            // array positions stop matching channel numbers.
            PinConfiguration pinConfig = pinFunctionInstance.getPinConfiguration(i);
            if (pinConfig != null) {
                pinConfigurations.add(pinConfig);
            }
        }

        functionConfig.setPinConfigurations(pinConfigurations.toArray(new PinConfiguration[0]));

        return functionConfig;
    }

    /**
     * Fills in a PinConfiguration instance with a valid Platform and Connector.
     */
    public static void setDefaultPlatform(PinConfiguration configuration) {
        if (PlatformRegistry.getInstance().getPlatformIds().size() < 1) {
            AppLog.info("No PLatforms Loaded!!");
            return;
        }

        // The first registered platform and its first connector become the defaults.
        String defaultPlatformID = PlatformRegistry.getInstance().getPlatformIds().get(0);
        configuration.setPlatformId(defaultPlatformID);
        List connectors = PlatformRegistry.getInstance().getConnectorIds(defaultPlatformID);
        if (connectors.size() < 1) {
            AppLog.info("No Connector IDs for platform: " + defaultPlatformID);
            // The platform id stays set even when no connector is found.
            return;
        }

        configuration.setConnectorId((String)connectors.get(0));
    }
}
