/*
 * A plain mutable holder. name is what lists show, and channelName is the key that ChannelRegistry
 * and Device index by. The two references name its sources and have setters only.
 */
package app.core;

/**
 * A channel: its name in expressions and lists, and the sources that feed it.
 */
public class ChannelDefinition {
	private String name;
	/**
	 * A null or empty value makes ChannelRegistry.register ignore this definition.
	 */
	private String channelName;
	private ChannelReference primaryReference;
	private ChannelReference secondaryReference;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setPrimaryReference(ChannelReference primaryReference) {
		this.primaryReference = primaryReference;
	}

	public void setSecondaryReference(ChannelReference secondaryReference) {
		this.secondaryReference = secondaryReference;
	}
}
