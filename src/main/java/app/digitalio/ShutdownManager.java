/*
 * Keeps the power supply on while the key is on and lets it switch off once the key has stayed off
 * for a configured delay. A key-on digital input is watched, and a kill digital output is held
 * active. One object serves as both the function type and its single instance, shared through
 * getInstance. setSetting fills two pin configurations, initialize opens both pins when enabled,
 * and KeyOnStateListener calls onKeyOn or onKeyOff on each change. A ShutdownTimer thread counts
 * down after key off and publishes the remaining seconds. At zero, it notifies the
 * ShutdownListener and puts the kill pin into its shutdown state.
 */
package app.digitalio;

import app.core.SystemVariables;

import util.AppLog;

import com.efiAnalytics.iopins.config.PinConfiguration;

import app.pin.GpioManager;
import app.pin.PinDescriptor;
import app.pin.PinException;
import app.pin.PinFunction;
import app.pin.PinFunctionException;
import app.pin.PinFunctionInstance;
import app.pin.PinHandle;
import app.pin.PinOption;
import app.pin.PinResistance;
import app.pin.PinState;
import app.pin.PinUtils;
import app.pin.PlatformRegistry;
import app.pin.filter.DigitalInputFilter;
import app.pin.filter.DigitalOutputFilter;

import app.settings.Setting;
import app.settings.SettingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShutdownManager implements PinFunctionInstance, PinFunction {
	
	/**
	 * Set by initialize and cleared by dispose. They stay null while the manager is disabled or
	 * not yet initialized.
	 */
	PinDescriptor keyOnPin = null;
	PinHandle shutdownPin = null;
	PinConfiguration keyOnPinConfig = new PinConfiguration();
	PinConfiguration killPinConfig = new PinConfiguration();
	KeyOnStateListener keyOnStateListener = new KeyOnStateListener( this);
	/**
	 * Pin indices understood by getPinConfiguration.
	 */
	static int keyOnIndex = 0;
	static int killIndex = 1;

	/**
	 * Setting keys shared by getSettings, setSetting and getSetting; a key matching none of them
	 * is rejected.
	 */
	public static String enabledSetting = "Enabled";
	public static String keyOnPinSetting = "Key On PIN Name";
	public static String keyOnStateSetting = "Key On PIN State";
	public static String killPinSetting = "Kill PIN Name";
	public static String shutdownDelaySetting = "Shutdown Delay";

	List settings = null;
	ShutdownTimer shutdownTimer = null;
	ShutdownListener shutdownListener = null;

	/**
	 * System variable channels registered in the constructor and written by the listeners and the
	 * timer.
	 */
	public static String keyOnStateName = "keyOnPinState";
	public static String shutDownStateName = "shutDownPinState";
	public static String shutDownTimerName = "shutDownTimer";

	boolean enabled = false;
	/**
	 * Delay in whole seconds; setSetting only accepts integers.
	 */
	int shutdownDelay = 10;
	final DigitalOutputFilter killPinFilter = new DigitalOutputFilter();
	final DigitalInputFilter keyOnPinFilter = new DigitalInputFilter();
	/**
	 * True only after initialize has opened both pins; reported by isInitialized.
	 */
	boolean started = false;
	
	/**
	 * The timer thread starts here, before any setting or initialize. It therefore publishes the
	 * delay even while the manager is disabled. The key-on pin defaults to active LOW.
	 */
	private ShutdownManager() {
		SystemVariables.getInstance().addChannel(keyOnStateName);
		SystemVariables.getInstance().addChannel(shutDownStateName);
		SystemVariables.getInstance().addChannel(shutDownTimerName);
		
		keyOnPinConfig.setActivePinState(PinState.LOW.name());
		
		PinUtils.setDefaultPlatform(keyOnPinConfig);
		PinUtils.setDefaultPlatform(killPinConfig);
		shutdownTimer = new ShutdownTimer( this);
		shutdownTimer.start();
	}
	
	private static ShutdownManager instance = null; 
	/**
	 * Creates the single instance on the first call. createInstance and getInstance(String) hand
	 * back this same object.
	 */
	public static ShutdownManager getInstance() {
		if( instance == null ) {
			instance = new ShutdownManager();
		}
		
		return instance;
	}
	
	@Override
	public PinFunctionInstance createInstance() {
		return this;
	}

	@Override
	public String getName() {
		return "Shutdown Manager";
	}

	@Override
	public boolean supportsMultiple() {
		return false;
	}

	/**
	 * Does nothing when disabled. Otherwise both logical pin names must be set, and the settings
	 * must already be applied because they are only read here.
	 */
	@Override
	public void initialize() throws PinFunctionException {
		
		if( enabled ) {
			if( keyOnPinConfig.getLogicalName() == null || killPinConfig.getLogicalName() == null || keyOnPinConfig.getLogicalName().isEmpty() || killPinConfig.getLogicalName().isEmpty()){
				throw new PinFunctionException(getTypeName()+": Both the KeyOn and Kill Pins must be set!");
			}
			// first register as an input and start watching for key events
			
			try {
				// register the keyonPin as an input.
				if (keyOnPinConfig.getActivePinState() != null && keyOnPinConfig.getActivePinState().equals(PinState.HIGH.name())) {
					// Active HIGH is paired with a pull-down so the idle input reads inactive. Any
					// other value, including null, is normalized to active LOW with a pull-up.
					keyOnPinConfig.setActivePinState(PinState.HIGH.name());
					keyOnPinConfig.setAssignedPinResistance(PinResistance.PULL_DOWN.name());
				} else {
					keyOnPinConfig.setActivePinState(PinState.LOW.name());
					keyOnPinConfig.setAssignedPinResistance(PinResistance.PULL_UP.name());
				}
				// The listener is attached while opening, so key changes drive onKeyOn and
				// onKeyOff from this point on.
				keyOnPin = PlatformRegistry.getInstance().openDigitalInput(keyOnPinConfig, keyOnStateListener);
			} catch (PinException e) {
				throw new PinFunctionException("ShutdownManager: Failed to intialize Keyon Pin... " + e.getLocalizedMessage());
			}

			try {
				// The kill pin is active and initially HIGH, which holds the supply on, and LOW is
				// configured as its shutdown state.
				killPinConfig.setActivePinState(PinState.HIGH.name());
				killPinConfig.setInitialPinState(PinState.HIGH.name());
				killPinConfig.setShutdownPinState(PinState.LOW.name());
				shutdownPin = PlatformRegistry.getInstance().openDigitalOutput(killPinConfig, null);
				// Activated at once so power is held even before the first key event arrives.
				shutdownPin.activate();
			} catch (PinException e) {
				throw new PinFunctionException("ShutdownManager: Failed to intialize killPin Pin... " + e.getLocalizedMessage());
			}
			
			// Reached only when both pins opened; any failure above throws and leaves started
			// false.
			started = true;
		}

	}

	@Override
	public boolean isInitialized() {
		return started;
	}

	@Override
	public void dispose() {
		// Releases the pins and cancels a countdown. The timer thread keeps running.
		if( keyOnPin != null ) {
			PlatformRegistry.getInstance().releasePin(keyOnPin);
			keyOnPin = null;
		}
		if( shutdownPin != null ) {
			shutdownPin.release();
			shutdownPin = null;
		}
		// Cancelling makes the running timer go back to publishing the full delay instead of a
		// countdown.
		shutdownTimer.cancelCountdown();
		started = false;
	}


	public void setShutdownListener( ShutdownListener l) {
		shutdownListener = l;
	}


	/**
	 * If the timer thread has already finished, for example after a completed shutdown, a new one
	 * is started and the kill pin is reactivated. Otherwise only the pending countdown is
	 * cancelled. This requires initialize to have opened the kill pin.
	 */
	final void onKeyOn() {
		// Key on, cancel any current shutdown
		if( shutdownTimer.isStopped() || !shutdownTimer.isAlive()) {
			shutdownTimer = new ShutdownTimer( this);
			shutdownTimer.start();
			// Turn on the kill pin.
			shutdownPin.activate();
		}else {
			shutdownTimer.cancelCountdown();
		}
		AppLog.info("Key On, canceled shutdown.");
	}

	/**
	 * The deadline becomes now plus the delay in milliseconds; with a delay of 10 it lies 10000 ms
	 * ahead, and the timer checks it every 50 ms.
	 */
	final void onKeyOff() {
		// Key off, start count down
		shutdownTimer.startCountdown();
		AppLog.info("Key Off, set new shut down in "+shutdownDelay+" seconds.");
	}

	@Override
	public String getTypeName() {
		return "Shutdown Manager";
	}

	/**
	 * Built only once and then cached. When a pin lookup fails, the entry gets a single ERROR
	 * option instead of pin names. The two pin entries also supply options through their own
	 * getOptions.
	 */
	@Override
	public List getSettings() {
		if( settings == null ) {
			settings = new ArrayList();
			Setting enabledEntry = new Setting();
			enabledEntry.setName(enabledSetting);
			enabledEntry.setType(6);
			enabledEntry.setDescription("Is the Shutdown Manager currently enabled.");
			settings.add(enabledEntry);
			
			Setting keyOnPinEntry = new DigitalInputNameSetting();
			keyOnPinEntry.setName(keyOnPinSetting);
			keyOnPinEntry.setType(0);
			try {
				Collection<PinDescriptor> digitalInputs = PlatformRegistry.getInstance().getPins(keyOnPinFilter);
				for(PinDescriptor pin: digitalInputs){
					keyOnPinEntry.addOption(pin.getName());
				}
			}catch(PinException e) {
				keyOnPinEntry.addOption("ERROR");
			}
			keyOnPinEntry.setDescription("The Digital Input PIN lets the Shutdown Manager see when Key is on. Any time the key on pin is in the key on state, the Shutdown Manager will prevent powering off.  For faster ready time, you can have the dome light or key on bring this pin low.");
			settings.add(keyOnPinEntry);
			
			Setting keyOnStateEntry = new Setting();
			keyOnStateEntry.setName(keyOnStateSetting);
			keyOnStateEntry.setType(0);
			keyOnStateEntry.addOption(PinState.HIGH.name());
			keyOnStateEntry.addOption(PinState.LOW.name());
			keyOnStateEntry.setDescription("Select the state of the Digital Input PIN where the Key is considered to be on.");
			settings.add(keyOnStateEntry);
			
			Setting killPinEntry = new DigitalOutputNameSetting();
			killPinEntry.setName(killPinSetting);
			killPinEntry.setType(0);
			try {
				Collection<PinDescriptor> digitalOutputs = PlatformRegistry.getInstance().getPins(killPinFilter);
				for(PinDescriptor pin: digitalOutputs){
					killPinEntry.addOption(pin.getName());
				}
			}catch(PinException e) {
				killPinEntry.addOption("ERROR");
			}
			killPinEntry.setDescription("This Digital Output PIN will be held HIGH until the shutdown delay period is complete and keyOn power has not returned. At that point it will go low to instruct the power suppy to power off. Note: for some power supplies such as a Mausberry, this would be connected to the Mausberry in pin.");
			settings.add(killPinEntry);
			
			Setting shutdownDelayEntry= new Setting();
			shutdownDelayEntry.setName(shutdownDelaySetting);
			shutdownDelayEntry.setType(3);
			shutdownDelayEntry.addOption(0.0);
			shutdownDelayEntry.setDescription("This is the delay in seconds after key off, before a power down will be initated. If your screen powers off with the key, you can set this to many minutes so your dash will instant on until the delay is up.");
			settings.add(shutdownDelayEntry);
		}
		return settings;
	}

	/**
	 * Values are only stored here. Pins are not reopened, so changes take effect at the next
	 * initialize.
	 */
	@Override
	public void setSetting(String setting, Object value) throws SettingException {
		if( setting.equals(keyOnPinSetting)  ) {
			// Missing platform and connector ids are filled before the lookup, because findPin
			// needs both to resolve the name.
			fillDefaultPins(keyOnPinConfig);
			try {
				PinDescriptor pin = PlatformRegistry.getInstance().findPin(keyOnPinConfig.getPlatformId(),keyOnPinConfig.getConnectorId(), value.toString());
				// A pin name is accepted only if the pin exists and passes the digital input
				// filter; otherwise the stored name is left unchanged.
				if(pin != null && PinUtils.matchesFilter(pin, keyOnPinFilter)){
					keyOnPinConfig.setLogicalName(value.toString());
				}else{
					throw new SettingException(getTypeName()+": Invalid Digital Input Pin! Must support digital input. Pin: "+value);
				}
			} catch (PinException e) {
				throw new SettingException(e.getLocalizedMessage());
			}
		}else if( setting.equals(keyOnStateSetting)) {
			// Only the exact names HIGH or LOW are accepted.
			if (value != null && value.equals(PinState.HIGH.name())) {
				keyOnPinConfig.setActivePinState(PinState.HIGH.name());
			} else if (value != null && value.equals(PinState.LOW.name())) {
				keyOnPinConfig.setActivePinState(PinState.LOW.name());
			} else {
				throw new SettingException("Invalid Pin State for active: " + value);
			}
		}else if( setting.equals(killPinSetting)) {
			fillDefaultPins(killPinConfig);
			try {
				PinDescriptor pin = PlatformRegistry.getInstance().findPin(killPinConfig.getPlatformId(),killPinConfig.getConnectorId(), value.toString());
				if(pin != null && PinUtils.matchesFilter(pin, killPinFilter)){
					killPinConfig.setLogicalName(value.toString());
				}else{
					throw new SettingException(getTypeName()+": Invalid Digital Output Pin! Must support digital output. Pin: "+value);
				}
			} catch (PinException e) {
				throw new SettingException(e.getLocalizedMessage());
			}
		}else if( setting.equals( shutdownDelaySetting)){
			try{
				// Whole seconds only: "30" gives 30, while "2.5" or a null value fails and becomes
				// a SettingException.
				shutdownDelay = Integer.parseInt(value.toString());
			}catch(Exception e) {
				throw new SettingException(getTypeName()+": "+value+" Is an invalid value for "+setting);
			}
		}else if( setting.equals(enabledSetting)) {
			try{
				// Boolean.valueOf does not reject text, so anything other than "true" in any
				// letter case turns the manager off rather than failing.
				enabled = Boolean.valueOf(value.toString());
			}catch(Exception e) {
				throw new SettingException(getTypeName()+": "+value+" Is an invalid value for "+setting);
			}
		}else {
			throw new SettingException(getTypeName()+": Unknown Setting "+setting);
		}

		
	}
	/**
	 * Fills a blank platform id with the first registered platform, then a blank connector id with
	 * that platform's first connector. The order matters because the connector lookup uses the
	 * platform id. Ids stay blank when the registry lists none.
	 */
	private void fillDefaultPins(PinConfiguration pinConfig) {
		if( pinConfig.getPlatformId() == null || pinConfig.getPlatformId().isEmpty() ) {
			List platformIds = PlatformRegistry.getInstance().getPlatformIds();
			if( platformIds.size()>0) {
				pinConfig.setPlatformId((String)platformIds.get(0));
			}
		}

		if( pinConfig.getConnectorId() == null || pinConfig.getConnectorId().isEmpty() ) {
			List connectorIds = PlatformRegistry.getInstance().getConnectorIds(pinConfig.getPlatformId());
			if( connectorIds.size()>0) {
				pinConfig.setConnectorId((String)connectorIds.get(0));
			}
		}
	}
	/**
	 * Every value comes back as a string. Unset pin names are returned as "". The key-on state
	 * reads HIGH for any non-null value other than LOW, and LOW when it is unset.
	 */
	@Override
	public Object getSetting(String setting) throws SettingException {
		if( setting.equals(keyOnPinSetting)  ) {
			return keyOnPinConfig.getLogicalName()==null?"":keyOnPinConfig.getLogicalName();
		}else if( setting.equals(killPinSetting)) {
			return killPinConfig.getLogicalName()==null?"":killPinConfig.getLogicalName();
		}else if( setting.equals(keyOnStateSetting) ) {
			return (keyOnPinConfig.getActivePinState() != null && !keyOnPinConfig.getActivePinState().equals(PinState.LOW.name()))?PinState.HIGH.name():PinState.LOW.name();
		}else if( setting .equals( enabledSetting)) {
			return Boolean.toString(enabled);
		}else if( setting.equals(shutdownDelaySetting)) {
			return Integer.toString(shutdownDelay);
		}else {
			throw new SettingException(getTypeName()+": Unknown Setting "+setting);
		}
	}

	@Override
	public String describe() {
		return this.getTypeName()+", Key On Pin: "+keyOnPinConfig.getLogicalName()+", Kill Pin: "+killPinConfig.getLogicalName();
	}

	/**
	 * A new one-element list is built on each call.
	 */
	@Override
	public List getInstances() {
		// Always 1 and only 1.
		List l = new ArrayList();
		l.add(this);
		return l;
	}

	@Override
	public PinFunctionInstance getInstance(String instanceName) {
		// always return this no matter what the instance name is.
		return this;
	}

	@Override
	public String getDescription() {
		return "The ShutDown manager is used to close the app and cleanly shut down the OS preventing corruption.\n"
		+ "This requires a power supply that can be controlled with digital pins. \n"
		+ "These power supplies begin to power your dash when the key is turned on or dome light is lit,\n"
		+ "then continues to power the dash until power is taken away from the in Pin.\n"
		+ "The Out Pin lets the Shutdown manager see the current state of the key. \n"
		+ "This allows the shutdown manager to keep your dash powered long enough to shut down cleanly, \n"
		+ "and provides a period of time that you can keep your dash powered to avoid waiting through a full boot.\n"
		+ "\n"
		+ "For example, you may wish to have your display power off with the key, but keep the Dash running for \n"
		+ "an additional 30 minutes after key off.\n"
		+ "Thus after a short stop, when time to go, your dash is instant on and ready to go.";
	}

	/**
	 * Index 0 returns the key-on configuration, 1 the kill configuration, and any other index
	 * returns null.
	 */
	@Override
	public PinConfiguration getPinConfiguration(int pinIndex) {
		if( pinIndex == keyOnIndex ) {
			return this.keyOnPinConfig;
		}else if (pinIndex == killIndex ) {
			return this.killPinConfig;
		}
		
		return null;
	}

	@Override
	public int getChannelCount() {
		return 2;
	}

	@Override
	public int getMaxInstances() {
		// keyOn and Kill
		return 2;
	}

    /**
     * Checks run only when enabled. Each pin must exist, support the required mode and not already
     * be assigned in GpioManager. The outer catch turns every failure, including the specific
     * SettingExceptions inside, into one generic message. The method never returns false.
     */
    @Override
    public boolean validate() throws SettingException {
        if (this.enabled) {
            try {
                try {
                    PinDescriptor pin = PlatformRegistry.getInstance().findPin(keyOnPinConfig.getPlatformId(), keyOnPinConfig.getConnectorId(), keyOnPinConfig.getLogicalName());
                    if (pin == null || !pin.getSupportedModes().contains(PinOption.DIGITAL_INPUT)) {
                        throw new SettingException(getTypeName() + ": Invalid Digital Input Pin! Key On Pin Must Support Digital input mode. Pin: " + keyOnPinConfig.getLogicalName());
                    }
                    // A pin already claimed by another function is rejected.
                    if (GpioManager.getInstance().isPinAssigned(pin.getProviderName(), pin.getConnectorId(), pin.getName())) {
                        throw new SettingException("Digital_Input: Pin Assigned to more than 1 function! Pin: " + keyOnPinConfig.getLogicalName());
                    }
                } catch (PinException e) {
                    throw new SettingException("Unable to access pin: " + keyOnPinConfig.getLogicalName() + " on connector ID: " + keyOnPinConfig.getConnectorId());
                }
                try {
                    PinDescriptor pin = PlatformRegistry.getInstance().findPin(killPinConfig.getPlatformId(), killPinConfig.getConnectorId(), killPinConfig.getLogicalName());
                    if (pin == null || !pin.getSupportedModes().contains(PinOption.DIGITAL_OUTPUT)) {
                        throw new SettingException(getTypeName() + ": Invalid Digital Output Pin! Kill Pin Must Support Digital output mode. Pin: " + killPinConfig.getLogicalName());
                    }
                    if (GpioManager.getInstance().isPinAssigned(pin.getProviderName(), pin.getConnectorId(), pin.getName())) {
                        throw new SettingException("Digital_Input: Pin Assigned to more than 1 function! Pin: " + killPinConfig.getLogicalName());
                    }
                } catch (PinException e) {
                    throw new SettingException("Unable to access pin: " + killPinConfig.getLogicalName() + " on connector ID: " + killPinConfig.getConnectorId());
                }
            } catch (Exception ex) {
                throw new SettingException("ShutDownManager settings are not valid.");
            }
        }
        return true;
    }

	/**
	 * Instances cannot be removed; the call only logs.
	 */
	@Override
	public void removeInstance(String instanceName) {
		// Not supported
		AppLog.info("Delete not supported for ShutdownManager.");
		
	}

	/**
	 * Always reports false because there is never a removed instance to bring back.
	 */
	@Override
	public boolean restoreInstance(String instanceName) {
		// Not supported
		AppLog.info("Restore not supported for ShutdownManager.");
		return false;
	}
	

}
