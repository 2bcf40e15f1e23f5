package app.pin;

import java.util.List;

/**
 * A kind of pin function (digital input, digital output, shutdown manager) and its instances.
 * A removed instance is kept so that restoreInstance can bring it back.
 */
public interface PinFunction {

    String getTypeName();

    PinFunctionInstance createInstance();

    boolean supportsMultiple();

    List<PinFunctionInstance> getInstances();

    /**
     * The instance of that name, created when there is none.
     */
    PinFunctionInstance getInstance(String instanceName) throws PinFunctionException;

    /**
     * The Setting definitions every instance takes.
     */
    List getSettings();

    String getDescription();

    void removeInstance(String instanceName);

    boolean restoreInstance(String instanceName);
}
