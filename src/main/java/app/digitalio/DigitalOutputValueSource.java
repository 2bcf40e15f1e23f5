/*
 * Datalog value provider returning the owning output's channel value from SystemVariables, looked
 * up by name on each call.
 */
package app.digitalio;

import app.core.SystemVariables;

import app.datalog.ValueProvider;

/**
 * Datalog source. It reads the output's channel.
 */
class DigitalOutputValueSource implements ValueProvider {
	final DigitalOutput owner;

	DigitalOutputValueSource(DigitalOutput dOutput) {
		this.owner = dOutput;
	}

	@Override
	public double getValue() {
		return SystemVariables.getInstance().getValue(this.owner.getChannelName());
	}

}
