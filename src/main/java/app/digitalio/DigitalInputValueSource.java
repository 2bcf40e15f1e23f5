package app.digitalio;

import app.core.SystemVariables;

import app.datalog.ValueProvider;

/**
 * Datalog source. It reads by instance name, not by output channel name.
 */
class DigitalInputValueSource implements ValueProvider {
	final DigitalInput owner;
	
	DigitalInputValueSource(DigitalInput dInput) {
		this.owner = dInput;
	}
	
	@Override
	public double getValue() {
		return SystemVariables.getInstance().getValue("Digital_Input:" + this.owner.getName());
	}
	
}
