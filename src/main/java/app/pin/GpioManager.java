package app.pin;

import app.AppController;
import app.digitalio.DigitalInputFactory;
import app.digitalio.DigitalOutputProvider;
import app.digitalio.ShutdownManager;
import app.settings.SettingException;

import config.AppPaths;

import util.AppLog;

import com.efiAnalytics.iopins.config.PinConfiguration;
import com.efiAnalytics.iopins.config.PinFunctionConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves and reloads the configurations of the pin function instances, initializes them, and tells
 * which instances use a pin. Pin use is read from the live instances, so an instance being edited
 * counts before it is saved.
 */
public class GpioManager {

    public static final String FILE_NAME = "pinFunctions.json";

    private static GpioManager instance = null;

    private final Map<PinFunctionInstance, PinFunctionConfig> saved = new LinkedHashMap<>();
    private boolean restartRequired = false;

    public static synchronized GpioManager getInstance() {
        if (instance == null) {
            instance = new GpioManager();
        }
        return instance;
    }

    /**
     * Start of the pins: loads the platform, registers the pin functions, loads the saved instances
     * and initializes them. The shutdown manager runs the app's shutdown on a thread of its own, so
     * the listener returns and the kill pin is set.
     */
    public void start() {
        PinPlatformLoader.initPlatform();
        PinFunctionRegistry registry = PinFunctionRegistry.getInstance();
        registry.register(new DigitalInputFactory());
        registry.register(new DigitalOutputProvider());
        registry.register(ShutdownManager.getInstance());
        ShutdownManager.getInstance().setShutdownListener(() -> new Thread(() -> AppController.getInstance().shutdown(), "shutdown").start());
        load();
        reinitialize();
    }

    /**
     * Creates the instances saved in the app folder and applies their settings.
     */
    public synchronized void load() {
        File file = getFile();
        if (!file.isFile()) {
            return;
        }
        PinFunctionConfig[] configs;
        try {
            configs = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), PinFunctionConfig[].class);
        } catch (Exception e) {
            AppLog.error("Cannot read " + file + ": " + e.getLocalizedMessage());
            return;
        }
        for (PinFunctionConfig config : configs) {
            PinFunction function = PinFunctionRegistry.getInstance().getFunction(config.getFunctionName());
            if (function == null) {
                AppLog.warn("No PinFunction for saved " + config.getFunctionName() + ":" + config.getInstanceName());
                continue;
            }
            try {
                PinFunctionInstance pfi = function.getInstance(config.getInstanceName());
                for (Map.Entry<String, Object> setting : config.getSettings().entrySet()) {
                    try {
                        pfi.setSetting(setting.getKey(), setting.getValue());
                    } catch (SettingException e) {
                        AppLog.error(config.getInstanceName() + ": " + e.getLocalizedMessage());
                    }
                }
                saved.put(pfi, config);
            } catch (PinFunctionException e) {
                AppLog.error(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Disposes every instance of every function and initializes it again.
     */
    public void reinitialize() {
        for (PinFunction function : PinFunctionRegistry.getInstance().getFunctions()) {
            for (PinFunctionInstance pfi : new ArrayList<>(function.getInstances())) {
                try {
                    pfi.dispose();
                    pfi.initialize();
                } catch (Exception e) {
                    AppLog.error("Failed to initialize " + pfi.getTypeName() + ":" + pfi.getName() + ": " + e.getLocalizedMessage());
                }
            }
        }
        restartRequired = false;
    }

    public synchronized void saveFunction(PinFunctionInstance pfi) {
        saved.put(pfi, PinUtils.buildFunctionConfig(pfi));
        restartRequired = true;
    }

    synchronized void removeFunction(PinFunctionInstance pfi) {
        saved.remove(pfi);
        restartRequired = true;
    }

    /**
     * Writes the saved configurations to the app folder.
     */
    public synchronized void saveProvisioning() {
        File file = getFile();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new GsonBuilder().disableHtmlEscaping().create().toJson(saved.values()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppLog.error("Cannot write " + file + ": " + e.getLocalizedMessage());
        }
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public boolean isPinInUse(String platformId, String connectorId, String pinName) {
        return !getUsers(platformId, connectorId, pinName).isEmpty();
    }

    public boolean isPinAssigned(String platformId, String connectorId, String pinName) {
        return isAssignedMoreThanOnce(platformId, connectorId, pinName);
    }

    public boolean isAssignedMoreThanOnce(String platformId, String connectorId, String pinName) {
        return getUsers(platformId, connectorId, pinName).size() > 1;
    }

    /**
     * True when a pin function instance has claimed the pin.
     */
    public boolean isPinClaimed(String platformId, String connectorId, String pinName) {
        return isPinInUse(platformId, connectorId, pinName);
    }

    /**
     * The type name of the function using the pin, or "" when none does.
     */
    public String getAssignedFunction(String platformId, String connectorId, String pinName) {
        List<PinFunctionInstance> users = getUsers(platformId, connectorId, pinName);
        return users.isEmpty() ? "" : users.get(0).getTypeName();
    }

    public PinFunctionConfig getPinFunctionConfig(String platformId, String connectorId, String pinName) {
        List<PinFunctionInstance> users = getUsers(platformId, connectorId, pinName);
        return users.isEmpty() ? null : PinUtils.buildFunctionConfig(users.get(0));
    }

    /**
     * The live instances whose pins include the named one; an unset platform or connector matches.
     */
    private List<PinFunctionInstance> getUsers(String platformId, String connectorId, String pinName) {
        List<PinFunctionInstance> users = new ArrayList<>();
        for (PinFunction function : PinFunctionRegistry.getInstance().getFunctions()) {
            for (PinFunctionInstance pfi : new ArrayList<>(function.getInstances())) {
                for (int i = 0; i < pfi.getMaxInstances(); i++) {
                    PinConfiguration pc = pfi.getPinConfiguration(i);
                    if (pc != null && pinName != null && pinName.equals(pc.getLogicalName())
                            && matches(platformId, pc.getPlatformId()) && matches(connectorId, pc.getConnectorId())) {
                        users.add(pfi);
                    }
                }
            }
        }
        return users;
    }

    private static boolean matches(String a, String b) {
        return a == null || b == null || a.equals(b);
    }

    private static File getFile() {
        return new File(AppPaths.getAppDir(), FILE_NAME);
    }
}
