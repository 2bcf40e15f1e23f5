package app.channels;

import app.core.ChannelDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Channels that pin functions publish. Expressions may name them without the AppEvent. prefix;
 * their values are the system variables of the same name.
 */
public class ChannelRegistry {
	private static final ChannelRegistry instance = new ChannelRegistry();
	private final Map<String, ChannelDefinition> channels = new ConcurrentHashMap<>();

	public static ChannelRegistry getInstance() {
		return instance;
	}

	/**
	 * A definition without a channel name publishes nothing and is ignored.
	 */
	public void register(ChannelDefinition def) {
		if (def.getChannelName() != null && !def.getChannelName().isEmpty()) {
			channels.put(def.getChannelName(), def);
		}
	}

	public ChannelDefinition getChannel(String channelName) {
		return channels.get(channelName);
	}
}
