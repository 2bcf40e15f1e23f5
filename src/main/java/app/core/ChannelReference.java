package app.core;

/**
 * Names the source that feeds a channel.
 */
public class ChannelReference {
	private final String name;

	public ChannelReference(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
