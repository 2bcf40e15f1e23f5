/*
 * Binds one GPIO pin as a digital input and publishes its state as a 1 or 0 value in a named
 * SystemVariables channel. setSetting fills a PinConfiguration and a few fields, validate checks
 * the chosen pin, and getSetting reads the values back. initialize opens the pin with a
 * DigitalInputPinListener that writes the channel. It then adds the channel, optionally schedules
 * a datalog task that reads it through DigitalInputValueSource, and registers a ChannelDefinition.
 * dispose releases the pin and task and clears the initialized flag, so initialize can run again.
 */
package app.digitalio;

import app.core.ChannelDefinition;
import app.core.ChannelReference;
import app.core.SystemVariables;

import app.channels.ChannelRegistry;

import app.settings.SettingException;

import app.datalog.ScheduledTask;
import app.datalog.TaskScheduler;

import app.pin.GpioManager;
import app.pin.PinAccessException;
import app.pin.PinDescriptor;
import app.pin.PinFunctionException;
import app.pin.PinFunctionInstance;
import app.pin.PinFunctionRegistry;
import app.pin.PinOption;
import app.pin.PinResistance;
import app.pin.PinState;
import app.pin.PlatformRegistry;

import com.efiAnalytics.iopins.config.PinConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DigitalInput implements PinFunctionInstance  {
	
	/**
	 * These are the setting names. setSetting matches most of them with contains, so any name
	 * holding the key text matches, but activeStateKey, pinPullKey and datalogKey need an exact
	 * equals. getSetting also uses equals for pinNameKey. Branches are tested in a fixed order and
	 * the first match wins.
	 */
	public static String functionNameKey = "Function Name";
	public static String outputChannelKey = "OutputChannel Name";
	public static String activeStateKey = "Active State";
	public static String platformIdKey = "Platform ID";
	public static String connectorIdKey = "Connector ID";
	public static String pinNameKey = "PIN Name";
	public static String pinPullKey = "PIN Pull Resistance";
	public static String datalogKey = "Datalog Pin Active";
	
	public static String HIGH_VALUE = "High"; 
	public static String LOW_VALUE = "Low"; 
	
	/**
	 * Null until the OutputChannel setting is given; initialize, the pin listener and the datalog
	 * source all use it as the channel name.
	 */
	private String channelName = null;
	String instanceName;
	OutputNameChecker nameValidator = new OutputNameChecker(this);
	DigitalInputPinListener stateListener = new DigitalInputPinListener(this);
	PinDescriptor pinHandle = null;
	ScheduledTask scheduledTask = null;
	PinConfiguration pinConfig = new PinConfiguration();
	/**
	 * Datalogging is on by default here, so a datalog task is scheduled unless the setting turns
	 * it off.
	 */
	private boolean datalogActive = true;
	boolean initialized = false;


	/**
	 * Protected, so instances come from the factory; only the pin mode is fixed here, and
	 * platform, connector and pin name stay unset until setSetting supplies them.
	 */
	protected DigitalInput(String name) {
		instanceName = name;
		pinConfig.setAssignedPinMode(PinOption.DIGITAL_INPUT.getModeName());
	}

	/**
	 * Throws on a second call. The pin is opened before the channel, datalog task and channel
	 * definition are added, and initialized is set last, so an exception from any step leaves the
	 * instance uninitialized and initialize may be called again.
	 */
	@Override
	public void initialize() throws PinFunctionException {
		if(this.initialized) {
			throw new PinFunctionException("Attempt to initialize " + getTypeName() + ":" + getName() + " that is already initialized!");
		}
		
		try {
			if(this.pinConfig == null) {
				throw new PinFunctionException("Pin not configured!");
			}
			
			this.pinHandle = PlatformRegistry.getInstance().openDigitalInput(pinConfig, stateListener);
			SystemVariables.getInstance().addChannel(channelName);
			
			if(isDatalogActive()) {
				scheduledTask = new ScheduledTask();
				scheduledTask.setName("Input:" + this.getName());
				scheduledTask.setRate(7);
				scheduledTask.setValueProvider(new DigitalInputValueSource(this));
				TaskScheduler.schedule(scheduledTask);			
			}
			
			// The definition is keyed by the instance name, used for its name and both references,
			// and points at the output channel.
			ChannelDefinition channelDef = new ChannelDefinition();
			channelDef.setPrimaryReference(new ChannelReference(this.getName()));
			channelDef.setSecondaryReference(new ChannelReference(this.getName()));
			channelDef.setChannelName(getChannelName());
			channelDef.setName(this.getName());
			ChannelRegistry.getInstance().register(channelDef);

			this.initialized = true;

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
	 * Each resource is released only if held, and its field is then nulled, so a second call only
	 * clears the flag again; the channel and its definition stay registered.
	 */
	@Override
	public void dispose() {
		if(pinHandle != null) {
			PlatformRegistry.getInstance().releasePin(pinHandle);
			pinHandle = null;
		}
		if(scheduledTask != null) {
			TaskScheduler.unschedule(scheduledTask);
			scheduledTask = null;
		}
		this.initialized = false;
	}

	/**
	 * Dispatches on the setting name, and a name matching no key throws. Every recognised key
	 * calls a method on value, so a null value fails with a NullPointerException rather than a
	 * SettingException.
	 */
	@Override
	public void setSetting(String name, Object value) throws SettingException {
		if(name.contains(outputChannelKey)) {
			if(nameValidator.validate(value)) {
				if(this.channelName != null && !this.channelName.equals(value.toString()) && !channelName.isEmpty()) {
					// Channel name changed
				}
				this.channelName = value.toString();
			} else {
				throw new SettingException("Digital_Input: Invalid OutputChannel name! Must not contain spaces or special characters, also cannot begin with a number.");
			}
		} else if(name.contains(platformIdKey)) {
			if(PlatformRegistry.getInstance().isPlatformId(value.toString())) {
				this.pinConfig.setPlatformId(value.toString());
			} else {
				throw new SettingException("Digital_Input: Invalid Platform ID! No Platforms identify as: " + value);
			}
		} else if(name.contains(connectorIdKey)) {
			if(PlatformRegistry.getInstance().isConnectorId(value.toString())) {
				this.pinConfig.setConnectorId(value.toString());
			} else {
				throw new SettingException("Digital_Input: Invalid Connector ID! No Platforms contain a connector that identifies as: " + value);
			}
		} else if(name.contains(pinNameKey)) {
			this.pinConfig.setLogicalName(value.toString());
		} else if(name.contains(functionNameKey)) {
			// An unchanged name is accepted without checks. A new one must be unused by another
			// Digital_Input in PinFunctionRegistry, not blank, and at most 22 characters. The trim
			// only serves the blank test, so the stored name and its length keep any spaces.
			String nName = value.toString();
			if(!nName.equals(this.getName())) {
				if(PinFunctionRegistry.getInstance().isNameInUse(this.getTypeName(), nName)) {
					throw new SettingException("Digital_Input: Unique Name required! The Instance Name '" + value + "' is already assigned to another instance of : " + this.getTypeName());
				} else {
					if(nName.trim().isEmpty()) {
						throw new SettingException("Digital_Input: The Instance Name is requires characters.");							
					} else	if(nName.length() > 22) {
						throw new SettingException("Digital_Input: The Instance Name must be 22 or fewer characters.");
					} else {
						this.instanceName = nName;
					}
				}
			}
		} else if(name.equals(activeStateKey)) {
			// Active High idles low with a pull-down, and active Low idles high with a pull-up.
			// This overwrites any pull resistance set earlier, so a PIN Pull Resistance setting
			// only sticks when applied after Active State.
			if(value.equals(HIGH_VALUE)) {
				pinConfig.setInitialPinState(PinState.LOW.name());
				pinConfig.setAssignedPinResistance(PinResistance.PULL_DOWN.name());
			} else if(value.equals(LOW_VALUE)) {
				pinConfig.setInitialPinState(PinState.HIGH.getStateName());
				pinConfig.setAssignedPinResistance(PinResistance.PULL_UP.name());				
			} else {
				throw new SettingException("Invalid Digital Input Active State: " + value);
			}
		} else if(name.equals(pinPullKey)) {
			try {
				// valueOf accepts only exact enum names such as PULL_UP; any failure, an unknown
				// name included, becomes a SettingException.
				PinResistance setResistance = PinResistance.valueOf(value.toString());
				this.pinConfig.setAssignedPinResistance(setResistance.name());
			} catch(Exception ex) {
				throw new SettingException("Invalid Pull Resistance: " + value );
			}
			
		} else if(name.equals(datalogKey)) {
			// Only a value equal to the string "true" turns datalogging on; anything else,
			// including a Boolean object, turns it off.
			datalogActive = value.equals(Boolean.TRUE.toString());
		} else {
			throw new SettingException("Unknown setting name for Digital Input: " + name);
		}
	}

	/**
	 * Returns true or throws. The pin is looked up by platform, connector and logical name, and
	 * rejected when absent, when it lacks the digital input mode, or when GpioManager already
	 * reports it assigned. A PinAccessException becomes a SettingException.
	 */
	@Override
	public boolean validate() throws SettingException {
		try {
			PinDescriptor descriptor = PlatformRegistry.getInstance().findPin(pinConfig.getPlatformId(), pinConfig.getConnectorId(), pinConfig.getLogicalName());
			if(descriptor == null || !descriptor.getSupportedModes().contains(PinOption.DIGITAL_INPUT)) {
				throw new SettingException("Digital_Input: Invalid Digital Input Pin! Must support digital input. Pin: " + pinConfig.getLogicalName());
			} else if( GpioManager.getInstance().isPinAssigned(descriptor.getProviderName(), descriptor.getConnectorId(), descriptor.getName())) {
				throw new SettingException("Digital_Input: Pin Assigned to more than 1 function! Pin: " + pinConfig.getLogicalName());
			}
		} catch (PinAccessException e) {
			throw new SettingException("Unable to access pin: " + pinConfig.getLogicalName() + " on connector ID: " + pinConfig.getConnectorId());
		}
		return true;
	}

	/**
	 * Mirrors setSetting. Active State is derived from the idle state: an idle LOW reports High,
	 * an idle HIGH reports Low, and any other stored value throws.
	 */
	@Override
	public Object getSetting(String name) throws SettingException {
		if(name.contains(functionNameKey)) {
			return this.instanceName;
		} else if(name.contains(outputChannelKey)) {
			return channelName;
		} else if(name.contains(connectorIdKey)) {
			return this.pinConfig.getConnectorId();
		} else if(name.contains(platformIdKey)) {
			return this.pinConfig.getPlatformId();
		} else if(name.equals(pinNameKey)) {
			return this.pinConfig.getLogicalName();
		} else if(name.equals(activeStateKey)) {
			if(pinConfig.getInitialPinState().equals(PinState.LOW.getStateName())) {
				return HIGH_VALUE;
			} else if(pinConfig.getInitialPinState().equals(PinState.HIGH.getStateName())){
				return LOW_VALUE;
			} else {
				throw new SettingException("Invalid Digital Input State, Unknown: " + pinConfig.getInitialPinState());
			}
		} else if(name.equals(pinPullKey)) {
			try {
				PinResistance setResistance = PinResistance.valueOf(pinConfig.getAssignedPinResistance());
				return setResistance.name();
			} catch(Exception ex) {
				// A missing or unknown stored resistance is reported as PULL_UP instead of
				// failing.
				return PinResistance.PULL_UP.name();
			}
		} else if(name.equals(datalogKey)) {
			return Boolean.toString(this.datalogActive);
		} else {
			throw new SettingException("Unknown Digital Input Setting Name: " + name);
		}
	}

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
		return "Digital_Input, channel: " + channelName + ", Assigned PIN: " + pinConfig.getLogicalName();
	}

	@Override
	public String getTypeName() {
		return "Digital_Input";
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
