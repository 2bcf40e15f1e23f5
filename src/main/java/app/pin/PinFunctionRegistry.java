/*
 * Holds pin functions by type name in registration order, as a lazily created singleton;
 * registering a second function with the same type name replaces the first. Lookups go through the
 * synchronized getFunction, while instance queries go to the function itself. Deleting or
 * restoring an instance also updates GpioManager's saved configurations, which marks that a
 * restart is required.
 */
package app.pin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered pin functions, by type name.
 */
public class PinFunctionRegistry {

    private static PinFunctionRegistry instance = null;

    /**
     * LinkedHashMap keeps registration order for getFunctionNames and getFunctions.
     */
    private final Map<String, PinFunction> functions = new LinkedHashMap<>();

    public static synchronized PinFunctionRegistry getInstance() {
        if (instance == null) {
            instance = new PinFunctionRegistry();
        }
        return instance;
    }

    public synchronized void register(PinFunction function) {
        functions.put(function.getTypeName(), function);
    }

    public synchronized PinFunction getFunction(String functionName) {
        // A null name gives null, just as an unregistered one does.
        return functionName == null ? null : functions.get(functionName);
    }

    public synchronized String[] getFunctionNames() {
        return functions.keySet().toArray(new String[0]);
    }

    synchronized List<PinFunction> getFunctions() {
        // Returns a copy, so callers such as GpioManager can iterate without holding this lock.
        return new ArrayList<>(functions.values());
    }

    /**
     * The instance of that name, created when the function has none.
     */
    public PinFunctionInstance getFunctionInstance(String functionName, String instanceName) throws PinFunctionException {
        PinFunction function = getFunction(functionName);
        if (function == null) {
            throw new PinFunctionException("No PinFunction found for: " + functionName);
        }
        // Creating a missing instance is left to the function's getInstance.
        return function.getInstance(instanceName);
    }

    /**
     * True when the function is registered and defines settings for its instances.
     */
    public boolean hasFunctionConfig(String functionName) {
        PinFunction function = getFunction(functionName);
        // False for an unregistered function as well as for one with an empty settings list.
        return function != null && !function.getSettings().isEmpty();
    }

    public boolean hasFunctionInstance(String functionName, String instanceName) {
        PinFunction function = getFunction(functionName);
        return function != null && findInstance(function, instanceName) != null;
    }

    public boolean isNameInUse(String functionName, String instanceName) {
        return hasFunctionInstance(functionName, instanceName);
    }

    /**
     * Removes the instance and its saved configuration; restoreFunction brings both back.
     */
    public void deleteFunctionInstance(String functionName, String instanceName) {
        PinFunction function = getFunction(functionName);
        // Both removals happen only when the instance exists; GpioManager.removeFunction drops its
        // saved configuration and sets restartRequired.
        PinFunctionInstance pfi = function == null ? null : findInstance(function, instanceName);
        if (pfi != null) {
            function.removeInstance(instanceName);
            GpioManager.getInstance().removeFunction(pfi);
        }
    }

    public boolean restoreFunction(String functionName, String instanceName) {
        PinFunction function = getFunction(functionName);
        // False when the function is unknown or declines to restore the instance.
        if (function == null || !function.restoreInstance(instanceName)) {
            return false;
        }
        // The restored instance's current settings are saved again through saveFunction, which
        // builds a new configuration from the instance.
        PinFunctionInstance pfi = findInstance(function, instanceName);
        if (pfi != null) {
            GpioManager.getInstance().saveFunction(pfi);
        }
        return true;
    }

    private static PinFunctionInstance findInstance(PinFunction function, String instanceName) {
        for (PinFunctionInstance pfi : function.getInstances()) {
            // Exact, case-sensitive match on the name; the first match wins.
            if (pfi.getName().equals(instanceName)) {
                return pfi;
            }
        }
        return null;
    }
}
