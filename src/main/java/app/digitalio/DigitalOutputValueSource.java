package app.digitalio;

import app.core.SystemVariables;

import app.datalog.ValueProvider;

/**
 * Datalog source. It reads the variable named "Digital_Output:" plus the instance name.
 */
class DigitalOutputValueSource implements ValueProvider {
	final DigitalOutput owner;

	DigitalOutputValueSource(DigitalOutput dOutput) {
		this.owner = dOutput;
	}

	@Override
	public double getValue() {
		return SystemVariables.getInstance().getValue("Digital_Output:" + this.owner.getName());
	}

}
