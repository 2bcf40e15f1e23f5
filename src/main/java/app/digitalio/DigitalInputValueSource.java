package app.digitalio;

import app.core.SystemVariables;

import app.datalog.ValueProvider;

/**
 * Datalog source. It reads the input's output channel.
 */
class DigitalInputValueSource implements ValueProvider {
	final DigitalInput owner;
	
	DigitalInputValueSource(DigitalInput dInput) {
		this.owner = dInput;
	}
	
	@Override
	public double getValue() {
		return SystemVariables.getInstance().getValue(this.owner.getChannelName());
	}
	
}
