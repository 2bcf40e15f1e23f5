/*
 * Creates, names, finds and tracks DigitalInput instances, and describes the settings a UI offers
 * for them. Live instances sit in functions. removeInstance disposes one and parks it in
 * disabledFunctions under its name, and restoreInstance moves it back and initializes it again.
 * getSettings builds its descriptor list once and reuses it.
 */
package app.digitalio;

import util.AppLog;

import app.settings.Setting;

import app.pin.PinFunction;
import app.pin.PinFunctionException;
import app.pin.PinFunctionInstance;
import app.pin.PinResistance;
import app.pin.PlatformRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DigitalInputFactory implements PinFunction {


	/**
	 * Holds the live instances; getInstances hands out this list itself, not a copy, so changes
	 * made through it affect name lookups.
	 */
	List functions = new ArrayList();
	/**
	 * Built lazily by getSettings.
	 */
	List settingsList = null;
	//Validators
	OutputNameValidator nameValidator = new OutputNameValidator();
	FactoryValidatorRef functionNameValidator = new FactoryValidatorRef(this);
	/**
	 * Holds disabled instances keyed by their name at removal; hasName does not see them.
	 */
	Map disabledFunctions = new HashMap();
	
	@Override
	public String getTypeName() {
		return "Digital_Input";
	}

	/**
	 * The instance joins the live list at once, so it counts for later generated names before any
	 * setting is applied.
	 */
	@Override
	public PinFunctionInstance createInstance() {
				
		DigitalInput dInput = new DigitalInput(generateName());
		this.functions.add(dInput);
		return dInput;				
	}

	@Override
	public boolean supportsMultiple() {
		return true;
	}

	@Override
	public List getInstances() {
		return this.functions;
	}

	/**
	 * Never returns null: when no live instance has the name, a new one with that name is created
	 * and added. For example, getInstance("Horn") on an empty factory adds an instance named Horn.
	 */
	@Override
	public PinFunctionInstance getInstance(String instanceName) {
		for(Iterator pit = this.functions.iterator(); pit.hasNext(); ) {
			PinFunctionInstance instance = (PinFunctionInstance) pit.next();
			if(instance.getName().equals(instanceName)) return instance;			
		}
		DigitalInput dInput = new DigitalInput(instanceName);
		this.functions.add(dInput);
		return dInput;		
	}

	/**
	 * Returns the lowest free suffix starting at 0; with Digital_Input0 and Digital_Input2 live it
	 * returns Digital_Input1. Only live names count.
	 */
	private String generateName() {
		int i = 0;
		while(true) {
			String name = "Digital_Input" + i;
			if(!hasName(name)) return name;
			i++;
		}		
	}
	
	private boolean hasName(String name) {
		for(Iterator it = this.functions.iterator(); it.hasNext();) {
			PinFunctionInstance pfi = (PinFunctionInstance) it.next();
			if(pfi.getName().equals(name)) return true;				
		}
		
		return false;
	}

	/**
	 * The list is rebuilt only when absent or empty, so platform and connector options reflect the
	 * registry at the first build.
	 */
	@Override
	public List getSettings() {
		if (settingsList == null || settingsList.isEmpty()) {
			settingsList = new ArrayList();

			Setting sd = new Setting();
			sd.setName(DigitalInput.functionNameKey);
			sd.setType(1);
			sd.setValidator(functionNameValidator);
			sd.setDescription("The name of this specific instance. It is generally a name that will help descripe what the function is used for. Examples: RightTurnSignal, DomeLight or KeyOn");
			settingsList.add(sd);

			sd = new Setting();
			sd.setName(DigitalInput.platformIdKey);
			sd.setType(0);
			for (Iterator it = PlatformRegistry.getInstance().getPlatformIds().iterator(); it.hasNext();) {
				String pId = (String) it.next();
				sd.addOption(pId);
			}
			sd.setDescription("Select The Platform the Pin is being accessed on. In most cases there is only 1");
			settingsList.add(sd);

			sd = new Setting();
			sd.setName(DigitalInput.connectorIdKey);
			sd.setType(0);
			// Connector options come from the first platform ID only; an empty platform list makes
			// get(0) throw.
			for (Iterator it = PlatformRegistry.getInstance().getConnectorIds(PlatformRegistry.getInstance().getPlatformIds().get(0)).iterator(); it.hasNext();) {
				String cId = (String) it.next();
				sd.addOption(cId);
			}
			sd.setDescription("Select the Connector the Pin of interest is on for this Digital Input");
			settingsList.add(sd);
			
			sd = new DigitalInputNameSetting();
			sd.setName(DigitalInput.pinNameKey);
			sd.setType(0);
			sd.setDescription("Select the logical pin name The state of this Digital Input");
			settingsList.add(sd);

			sd = new Setting();
			sd.setName(DigitalInput.outputChannelKey);
			sd.setType(1);
			sd.setValidator(nameValidator);
			sd.setDescription("This will be the name of the OutputChannel representing the state of the pin.\nThis name must not contain spaces or special characters and cannot begin with a number.");
			settingsList.add(sd);

			sd = new Setting();
			sd.setName(DigitalInput.activeStateKey);
			sd.setType(0);
			sd.addOption(DigitalInput.HIGH_VALUE);
			sd.addOption(DigitalInput.LOW_VALUE);
			sd.setDescription("Set Digital Input to be considered Active or Activated when the state is High or Low.");
			settingsList.add(sd);

			sd = new Setting();
			sd.setName(DigitalInput.pinPullKey);
			sd.setType(0);
			sd.addOption(PinResistance.PULL_UP.name());
			sd.addOption(PinResistance.PULL_DOWN.name());
			sd.addOption(PinResistance.OFF.name());
			sd.setDescription("Set Digital Input Pull Up or Pull Down when supported.");
			settingsList.add(sd);

			sd = new Setting();
			sd.setName(DigitalInput.datalogKey);
			sd.setType(6);
			sd.setDescription("Data log this Digital input Pin State.");
			settingsList.add(sd);

		}
		return settingsList;
	}

	@Override
	public String getDescription() {
		return "Digital Inputs provide visibility into the state of a pin. It can be high or low as voltage or a ground is applied. "
				+ "\nThe state of this Digital Input will be published as an OutputChannel with a value of 1 when in the set Active state and 0 when Inactive."
				+ "\nHere you define the name of the OutputChannel to publish that value."
				+ "\nThis OutputChannel Name must not contain spaces or special characters and cannot begin with a number. "
				+ "\nYou can then use that out put channel to trigger events or an action such as: <br>"
				+"\n - Change Dash <br>"
				+"\n - Drive a turn signal indicator <br>"
				+"\n - Exit and Shutdown dash <br>"
				+"\n - Load a partial tune file<br>"
				+"\n - Trigger any User Action created in TunerStudio MS ultra";
	}
	
	/**
	 * Disables this function instance, removing it's settings for saving.
	 * 
	 * @param instanceName
	 */
	@Override
	public void removeInstance(String instanceName) {
		// An unknown name changes nothing.
		PinFunctionInstance pfi = hasName(instanceName) ? getInstance(instanceName) : null;
		// The instance is disposed before it is parked, so its pin and datalog task are released
		// while it keeps its settings for a later restore.
		if(pfi != null) {
			pfi.dispose();
			this.functions.remove(pfi);
			disabledFunctions.put(pfi.getName(), pfi);
		}
	}
	
	/**
	 * Re-enables a Digital Input function for use.  Allows disabled functions
	 * to be active again.
	 * 
	 * @param instanceName
	 */
	@Override
	public boolean restoreInstance(String instanceName) {
		// Refuses when a live instance already uses the name, for example one created since, or
		// when nothing is parked under it.
		if(hasName(instanceName) || disabledFunctions.get(instanceName) == null) return false;
		PinFunctionInstance pfi = (PinFunctionInstance) disabledFunctions.remove(instanceName);
		this.functions.add(pfi);
		
		try {
			// The instance is live again before initialize runs; a failure is only logged and true
			// is still returned, leaving it live but uninitialized.
			pfi.initialize();
		} catch (PinFunctionException e) {
			AppLog.error("Failed to reinitialize PinFunction: " + pfi + "\nError: " + e.getLocalizedMessage());
		}
		
		return true;
		
	}

}
