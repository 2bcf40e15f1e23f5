/*
 * Drives one GPIO pin as a digital output from a boolean expression evaluated against the active
 * device. setSetting stores the expression, pin identity, active state and optional channel name,
 * and validate checks them. initialize only runs while ConfigManager has an active device. It
 * opens the pin, registers an ExpressionMonitor whose callback DigitalOutputMonitor sets the pin
 * high or low, and optionally adds a channel, datalog task and channel definition. A lifecycle
 * listener is registered in every case, so the output is initialized when a device is enabled and
 * disposed when it is disabled.
 */
package app.digitalio;

import app.core.ChannelDefinition;
import app.core.ChannelReference;
import app.core.ConfigManager;
import app.core.ConfigurationNotFoundException;
import app.core.Device;
import app.core.ExpressionParser;
import app.core.SystemVariables;

import app.channels.ChannelRegistry;

import app.monitor.ExpressionMonitor;
import app.monitor.LogConfigStore;

import app.settings.SettingException;

import app.datalog.ScheduledTask;
import app.datalog.TaskScheduler;

import app.pin.GpioManager;
import app.pin.PinAccessException;
import app.pin.PinDescriptor;
import app.pin.PinFunctionException;
import app.pin.PinFunctionInstance;
import app.pin.PinFunctionRegistry;
import app.pin.PinHandle;
import app.pin.PinOption;
import app.pin.PinState;
import app.pin.PlatformRegistry;

import util.AppLog;

import com.efiAnalytics.iopins.config.PinConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DigitalOutput implements PinFunctionInstance {

	public static String functionNameKey = "Function Name";
	public static String expressionKey = "Pin State Expression";
	public static String activeStateKey = "Active State";
	public static String platformIdKey = "Platform ID";
	public static String connectorIdKey = "Connector ID";
	public static String pinNameKey = "PIN Name";
	public static String channelNameKey = "OutputChannel Name";
	public static String datalogKey = "Datalog Pin Active";

	/**
	 * Null until set; the monitor watches it for the active case and its negation for the inactive
	 * case.
	 */
	String expression = null;
	String instanceName;
	OutputNameValidator channelNameValidator = new OutputNameValidator();
	DigitalOutputStateListener pinListener = new DigitalOutputStateListener(this);
	/**
	 * Set by initialize when a device is active; DigitalOutputMonitor drives the pin through it.
	 */
	PinHandle pinHandle = null;
	ScheduledTask scheduledTask = null;
	PinConfiguration pinConfig = new PinConfiguration();
	/**
	 * Created by each initialize that has a device; dispose removes it by name from the store of
	 * whichever device is active then.
	 */
	ExpressionMonitor monitor = null;
	DigitalOutputMonitor monitorCallback = new DigitalOutputMonitor(this);
	/**
	 * Empty means no channel: initialize then adds no channel or channel definition, and validate
	 * rejects datalogging.
	 */
	String channelName = "";
	DigitalOutputListener lifecycleListener = new DigitalOutputListener(this);

	boolean initialized = false;

	/**
	 * Off by default, unlike DigitalInput, so no datalog task is scheduled unless the setting
	 * turns it on.
	 */
	private boolean datalogActive = false;

	protected DigitalOutput(String name) {
		this.instanceName = name;
		pinConfig.setAssignedPinMode(PinOption.DIGITAL_OUTPUT.getModeName());
	}

	/**
	 * With no active device it opens nothing and leaves initialized false, registering only the
	 * lifecycle listener, which calls initialize again when a device is enabled. A second call
	 * after success throws.
	 */
	@Override
	public void initialize() throws PinFunctionException {
		if (this.initialized) {
			throw new PinFunctionException("Attempt to initialize " + getTypeName() + ":" + getName() + " that is already initialized!");
		}

		try {
			if (this.pinConfig == null) {
				throw new PinFunctionException("Pin not configured!");
			}

			if (ConfigManager.getInstance().getActiveDevice() != null) {
				this.pinHandle = PlatformRegistry.getInstance().openDigitalOutput(pinConfig, pinListener);

				monitor = new ExpressionMonitor();
				monitor.setName("DigitalOutputMonitor - " + instanceName);
				monitor.setActiveExpression(expression);
				// The inactive expression is the negation in parentheses: "rpm > 3000" gives
				// "!(rpm > 3000)", so exactly one of the two holds at a time.
				monitor.setInactiveExpression("!(" + expression + ")");
				monitor.setCallback(monitorCallback);

				try {
					// A missing configuration for the device is only logged; initialization
					// continues without the monitor.
					LogConfigStore.getInstance().addMonitor(ConfigManager.getInstance().getActiveDevice().getName(), monitor);
				} catch (ConfigurationNotFoundException e) {
					AppLog.error("Failed to set up Monitor for " + monitor.getName());
				}
				AppLog.info("PinFunction initialized: " + getTypeName() + ":" + getName());


				if (!channelName.isEmpty()) {
					SystemVariables.getInstance().addChannel(channelName);
					// The starting channel value is 1 when the active and initial pin states are
					// equal and 0 otherwise.
					if (pinConfig.getActivePinState().equals(pinConfig.getInitialPinState())) {
						// Active State
						SystemVariables.getInstance().setValue(channelName, 1d);
					} else {
						SystemVariables.getInstance().setValue(channelName, 0d);
					}                    
				}

				// The task reads the channel through DigitalOutputValueSource, which is why
				// validate requires a channel name when datalogging is on.
				if (isDatalogActive()) {
					scheduledTask = new ScheduledTask();
					scheduledTask.setName("Output:" + getName());
					scheduledTask.setRate(7);
					scheduledTask.setValueProvider(new DigitalOutputValueSource(this));
					TaskScheduler.schedule(scheduledTask);
				}

				if (getChannelName() != null && !getChannelName().isEmpty()) {
					ChannelDefinition channelDef = new ChannelDefinition();
					channelDef.setPrimaryReference(new ChannelReference(this.getName()));
					channelDef.setSecondaryReference(new ChannelReference(this.getName()));
					channelDef.setChannelName(getChannelName());
					channelDef.setName(this.getName());
					ChannelRegistry.getInstance().register(channelDef);
				}

				this.initialized = true;
			}
			ConfigManager.getInstance().addLifecycleListener(lifecycleListener);
		} catch (PinAccessException e) {
			Logger.getLogger(DigitalInput.class.getName()).log(Level.SEVERE, "Failed to initializ Digital Input", e);
			throw new PinFunctionException(e.getLocalizedMessage());
		}
	}

	@Override
	public boolean isInitialized() {
		return this.initialized;

	}

	/**
	 * Releases the pin through its handle and unschedules the task, each only if held. The monitor
	 * is removed only while a device is active, and the lifecycle listener is always unregistered;
	 * the channel and its definition stay registered.
	 */
	@Override
	public void dispose() {
		if (this.pinHandle != null) {
			this.pinHandle.release();
			this.pinHandle = null;
		}
		if (scheduledTask != null) {
			TaskScheduler.unschedule(scheduledTask);
			scheduledTask = null;
		}

		// Remove any expression monitor
		if (monitor != null && ConfigManager.getInstance().getActiveDevice() != null ) {
			LogConfigStore.getInstance().removeMonitor(ConfigManager.getInstance().getActiveDevice().getName(), monitor.getName());
		}

		ConfigManager.getInstance().removeLifecycleListener(lifecycleListener);
		this.initialized = false;
	}

	/**
	 * Dispatches on the setting name, and the first match wins. Expression, platform, connector,
	 * pin name and function name are matched by contains and the rest by equals; a name matching
	 * no key throws.
	 */
	@Override
	public void setSetting(String name, Object value) throws SettingException {
		if (name.contains(expressionKey)) {
			// The trimmed copy is used only for the checks; the value is stored as given,
			// surrounding spaces included.
			String expression = value.toString().trim();
			if (expression.isEmpty()) {
				throw new SettingException("Digital_Input: expression is required");
			}
			// The parse check runs only when a device is active, and validate() repeats it.
			Device d = ConfigManager.getInstance().getActiveDevice();
			if (d != null) {
				try {
					ExpressionParser.parse(expression, d);
				} catch (Exception ex) {
					throw new SettingException("Digital_Input: Invalid expression! Message: " + ex.getLocalizedMessage());
				}
			}
			this.expression = value.toString();
		} else if (name.contains(platformIdKey)) {
			if (PlatformRegistry.getInstance().isPlatformId(value.toString())) {
				this.pinConfig.setPlatformId(value.toString());
			} else {
				throw new SettingException("Digital_Input: Invalid Platform ID! No Platforms identify as: " + value);
			}
		} else if (name.contains(connectorIdKey)) {
			if (PlatformRegistry.getInstance().isConnectorId(value.toString())) {
				this.pinConfig.setConnectorId(value.toString());
			} else {
				throw new SettingException("Digital_Input: Invalid Connector ID! No Platforms contain a connector that identifies as: " + value);
			}
		} else if (name.contains(pinNameKey)) {
			this.pinConfig.setLogicalName(value.toString());
		} else if (name.contains(functionNameKey)) {
			// Follows the same rules as DigitalInput: an unchanged name passes, and a new one must
			// be unused for this type in PinFunctionRegistry, not blank, and at most 22
			// characters.
			String nName = value.toString();
			if (!nName.equals(this.getName())) {
				if (PinFunctionRegistry.getInstance().isNameInUse(getTypeName(), nName)) {
					throw new SettingException("Digital_Input: Unique Name required! The Instance Name '" + value + "' is already assigned to another instance of : " + "Digital_Input");
				} else if (nName.trim().isEmpty()) {
					throw new SettingException("Digital_Input: The Instance Name is requires characters.");
				} else if (nName.length() > 22) {
					throw new SettingException("Digital_Input: The Instance Name must be 22 or fewer characters.");
				} else {
					this.instanceName = nName;
				}
			}
		} else if (name.equals(activeStateKey)) {
			// Takes PinState names. The active state is stored with its inverse as the idle state.
			if (value.equals(PinState.HIGH.getStateName())) {
				pinConfig.setActivePinState(PinState.HIGH.getStateName());
				pinConfig.setInitialPinState(PinState.LOW.getStateName());
			} else if (value.equals(PinState.LOW.getStateName())) {
				pinConfig.setActivePinState(PinState.LOW.getStateName());
				pinConfig.setInitialPinState(PinState.HIGH.getStateName());
			} else {
				throw new SettingException("Invalid Digital Input Active State: " + value);
			}
		} else if (name.equals(channelNameKey)) {
			String chName = value.toString();
			if (!chName.isEmpty()) {
				// Only allow name if it validates
				if (channelNameValidator.validate(chName)) {
					this.channelName = chName;
				} else {
					throw new SettingException("Invalid OutputChannel name: " + chName + " Leave blank to not use or Must not contain spaces or special characters, also cannot begin with a number. ");
				}
			} else {
				// Allow balnk, just will not use.
				this.channelName = chName;
			}
		} else if (name.equals(datalogKey)) {
			// Only the string "true" enables datalogging; any other value, including a Boolean
			// object, disables it.
			datalogActive = value.equals(Boolean.TRUE.toString());
		} else {
			throw new SettingException("Unknown setting name for Digital Input: " + name);
		}    
	}

	/**
	 * Returns true or throws, checking in order. The expression must be present and, with an
	 * active device, must parse. The pin must exist, support digital output and not already be
	 * assigned in GpioManager, and datalogging needs a channel name.
	 */
	@Override
	public boolean validate() throws SettingException {

		if (expression == null || expression.isEmpty()) {
			throw new SettingException("Digital_Input: expression is required");
		}
		Device d = ConfigManager.getInstance().getActiveDevice();
		if (d != null) {
			try {
				ExpressionParser.parse(expression, d);
			} catch (Exception ex) {
				throw new SettingException("Digital_Input: Invalid expression! Message: " + ex.getLocalizedMessage());
			}
		}

		try {
			PinDescriptor descriptor = PlatformRegistry.getInstance().findPin(pinConfig.getPlatformId(), pinConfig.getConnectorId(), pinConfig.getLogicalName());
			if (descriptor == null || !descriptor.getSupportedModes().contains(PinOption.DIGITAL_OUTPUT)) {
				throw new SettingException("Digital_Input: Invalid Digital Output Pin! Must support digital output. Pin: " + pinConfig.getLogicalName());
			} else if (GpioManager.getInstance().isPinAssigned(descriptor.getProviderName(), descriptor.getConnectorId(), descriptor.getName())) {
				throw new SettingException("Digital_Input: Pin Assigned to more than 1 function! Pin: " + pinConfig.getLogicalName());
			}
		} catch (PinAccessException e) {
			throw new SettingException("Unable to access pin: " + pinConfig.getLogicalName() + " on connector ID: " + pinConfig.getConnectorId());
		}

		if (datalogActive && (channelName == null || channelName.isEmpty())) {
			throw new SettingException("When data log set to true, an OuputChannel is required.");
		}
		return true;

	}

	/**
	 * Mirrors setSetting. Active State is reported as the inverse of the stored idle state, so
	 * idle LOW reads back as HIGH's state name, and any other stored state throws.
	 */
	@Override
	public Object getSetting(String name) throws SettingException {
		if (name.contains(functionNameKey)) {
			return this.instanceName;
		} else if (name.contains(expressionKey)) {
			return this.expression;
		} else if (name.contains(connectorIdKey)) {
			return this.pinConfig.getConnectorId();
		} else if (name.contains(platformIdKey)) {
			return this.pinConfig.getPlatformId();
		} else if (name.equals(pinNameKey)) {
			return this.pinConfig.getLogicalName();
		} else if (name.equals(channelNameKey)) {
			return this.channelName;
		} else if (name.equals(activeStateKey)) {
			if (pinConfig.getInitialPinState().equals(PinState.LOW.getStateName())) {
				return PinState.HIGH.getStateName();
			} else if (pinConfig.getInitialPinState().equals(PinState.HIGH.getStateName())) {
				return PinState.LOW.getStateName();
			} else {
				throw new SettingException("Invalid Digital Input State, Unknown: " + pinConfig.getInitialPinState());
			}
		} else if (name.equals(datalogKey)) {
			return Boolean.toString(this.datalogActive);
		} else {
			throw new SettingException("Unknown Digital Input Setting Name: " + name);
		}
	}

	/**
	 * The index is ignored; there is one configuration, matching getChannelCount.
	 */
	@Override
	public PinConfiguration getPinConfiguration(int index) {
		return pinConfig;
	}

	@Override
	public int getChannelCount() {
		return 1;
	}

	@Override
	public int getMaxInstances() {
		return 1;
	}

	@Override
	public String describe() {
		return "Digital_Input, channel: " + expression + ", Assigned PIN: " + pinConfig.getLogicalName();
	}

	@Override
	public String getTypeName() {
		return "Digital_Output";
	}

	@Override
	public String getName() {
		return instanceName;
	}

	public boolean isDatalogActive() {
		return datalogActive;
	}

	public String getChannelName() {
		return channelName;
	}

}
