/*
 * Manages the digital output instances of one function type. New instances get generated names,
 * and getInstance also creates an instance on demand for an unknown name. Removed instances are
 * disposed and parked by name so they can be restored and initialized again. getSettings describes
 * each instance's editable fields: name, platform, connector, pin, driving expression, active
 * state, output channel and datalog flag. The name setting reports to a listener bound to this
 * provider.
 */
package app.digitalio;

import util.AppLog;

import app.pin.PinFunction;
import app.pin.PinFunctionException;
import app.pin.PinFunctionInstance;
import app.pin.PinState;
import app.pin.PlatformRegistry;

import app.settings.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigitalOutputProvider implements PinFunction {

	/**
	 * Active instances in creation order; each lookup scans this list and takes the first instance
	 * whose name matches.
	 */
	List<PinFunctionInstance> pinFunctions = new ArrayList<>();
	/**
	 * Built lazily by getSettings and then reused.
	 */
	List settings = null;
	ProviderSettingsListener settingsListener = new ProviderSettingsListener(this);
	/**
	 * Removed instances keyed by name; removing a second instance under the same name replaces the
	 * earlier entry.
	 */
	Map disabledFunctions = new HashMap();
	
	@Override
	public String getTypeName() {
		return "Digital_Output";
	}

	@Override
	public PinFunctionInstance createInstance(){
		DigitalOutput newDo = new DigitalOutput(generateUniqueName());
		pinFunctions.add(newDo);
		return newDo;
	}
	
	@Override
	public boolean supportsMultiple() {
		return true;
	}

	@Override
	public List getInstances() {
		return pinFunctions;
	}

	/**
	 * Never returns null: an unknown name creates and registers a new instance under exactly that
	 * name, even when a removed instance with that name is parked in disabledFunctions.
	 */
	@Override
	public PinFunctionInstance getInstance(String instanceName) {
		for( PinFunctionInstance function : pinFunctions) {
			if( function.getName().equals(instanceName)) {
				return function;
			}
		}
		// create
		DigitalOutput newDO = new DigitalOutput(instanceName);
		pinFunctions.add(newDO);
		return newDO;
	}
	

	
	/**
	 * Tries suffixes upward from 0 until one is unused; with Digital_Output0 and Digital_Output1
	 * active, it tries 0, then 1, and returns Digital_Output2.
	 */
	private String generateUniqueName() {
		int i = 0;
		String name;
		do {
			name = "Digital_Output" + i;
			i++;
		}while(hasFunctionNamed(name));
		
		return name;
	}
	
	private boolean hasFunctionNamed( String name ) {
		for( PinFunctionInstance function : pinFunctions) {
			if( function.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public List getSettings() {
		// The list is rebuilt only when it is null or empty, so its platform and connector options
		// reflect the registry at the time of the first build.
		if( settings == null || settings.isEmpty()) {
			settings = new ArrayList();

			Setting nameSetting = new Setting();
			nameSetting.setName(DigitalOutput.functionNameKey);
			nameSetting.setType(1);
			nameSetting.setListener(settingsListener);
			nameSetting
					.setDescription("The name of this specific instance. It is generally a name that will help descripe what the function is used for. Examples: RightTurnSignal, DomeLight or KeyOn");
			settings.add(nameSetting);
			
			Setting platformSetting = new Setting();
			platformSetting.setName(DigitalOutput.platformIdKey);
			platformSetting.setType(0);
			List platformIds = PlatformRegistry.getInstance().getPlatformIds();
			for(Object pId: platformIds) {
				platformSetting.addOption(pId);
			}
			platformSetting.setDescription("Select The Platform the Pin is being accessed on. In most cases there is only 1");
			settings.add(platformSetting);

			Setting connectorSetting = new Setting();
			connectorSetting.setName(DigitalOutput.connectorIdKey);
			connectorSetting.setType(0);
			// Connector options come from the first platform id only, so at least one platform
			// must be registered when the list is built.
			List connectorIds = PlatformRegistry.getInstance().getConnectorIds(PlatformRegistry.getInstance().getPlatformIds().get(0));
			for(Object cId: connectorIds) {
				connectorSetting.addOption(cId);
			}
			connectorSetting.setDescription("Select the Connector the Pin of interest is on for this Digital Input");
			settings.add(connectorSetting);
			
			// This entry gets its options from its own getOptions (unreserved output pins) instead
			// of the fixed options added to the other entries.
			Setting pinSetting = new DigitalOutputNameSetting();
			pinSetting.setName(DigitalOutput.pinNameKey);
			pinSetting.setType(0);
			pinSetting.setDescription("Select the logical pin name The state of this Digital Input");
			settings.add(pinSetting);

			Setting expressionSetting = new Setting();
			expressionSetting.setName(DigitalOutput.expressionKey);
			expressionSetting.setType(1);
			expressionSetting
					.setDescription("This expression will drive the state of the pin.\n"
							+ "it will be continuously evaluated and when true, the pin will be put in the active state when true (non-zero), inactive state when false (zero).");
			settings.add(expressionSetting);
			
			Setting activeStateSetting = new Setting();
			activeStateSetting.setName(DigitalOutput.activeStateKey);
			activeStateSetting.setType(0);
			// Options are PinState labels, the same form that DigitalOutputStateListener compares
			// against the configured active state.
			activeStateSetting.addOption(PinState.HIGH.getLabel());
			activeStateSetting.addOption(PinState.LOW.getLabel());
			activeStateSetting.setDescription("Set Digital Output to be considered Active or Activated when the state is High or Low.");
			settings.add(activeStateSetting);

			Setting channelSetting = new Setting();
			channelSetting.setName(DigitalOutput.channelNameKey);
			channelSetting.setType(1);
			channelSetting.setValidator(new OutputNameValidator());
			channelSetting
					.setDescription("(Optional) - This output channel name will be used to publish the current state and changes of state for this Digital output.");
			settings.add(channelSetting);

			Setting datalogSetting = new Setting();
			datalogSetting.setName(DigitalOutput.datalogKey);
			datalogSetting.setType(6);
			datalogSetting
					.setDescription("Data log this Digital output Active State. You must provide an OutputChannel Name");
			settings.add(datalogSetting);

		}

		return settings;
	}

	@Override
	public String getDescription() {
		return "The state of this Digital Output will be driven by the provided State Expression.\n"
				+ "Here you define expression where when true, the pin will go to active state.\n"
				+ "If false (value of zero) the pin will be set to the inactive state.";
	}

	@Override
	public void removeInstance(String instanceName) {
		// Existence is checked first because getInstance would otherwise create a new instance for
		// an unknown name; unknown names are ignored.
		PinFunctionInstance function = hasFunctionNamed(instanceName) ? this.getInstance(instanceName) : null;
		if( function != null ) {
			// Disposed before it is parked, which is why restoreInstance must call initialize
			// again.
			function.dispose();
			pinFunctions.remove(function);
			disabledFunctions.put(function.getName(), function);
		}
	}

	@Override
	public boolean restoreInstance(String instanceName) {
		// Restoring is refused while an active instance holds the name, which keeps names unique.
		// The method returns false in that case and when nothing was parked under the name.
		if(!hasFunctionNamed(instanceName)) {
			PinFunctionInstance function = (PinFunctionInstance) disabledFunctions.get(instanceName);
			if( function != null ) {
				disabledFunctions.remove(instanceName);
				pinFunctions.add(function);

				try {
					// A failed initialize is only logged; the instance stays active and the method
					// still reports true.
					function.initialize();
				} catch (PinFunctionException e) {
					AppLog.warn("Failed to reinitialize PinFunction: "+function+"\nError: "+e.getLocalizedMessage());
				}
				return true;
			}
		}
		return false;
	}


}
