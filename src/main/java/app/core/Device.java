package app.core;

import app.channels.ChannelRegistry;

import comm.CommDriver;

import util.AppLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The controller (ECU) of the open project. Its channel names come from projectCfg/channels.txt
 * of the project (one name a line, # starts a comment), their values from its comm driver.
 */
public class Device implements ExpressionContext {
	public static final String CHANNEL_FILE = "channels.txt";

	private final String name;
	private final Map<String, ChannelDefinition> channels = new LinkedHashMap<>();
	private CommDriver commDriver;

	public Device(String name, File projectDir) {
		this.name = name;
		File f = new File(projectDir, "projectCfg/" + CHANNEL_FILE);
		if (f.isFile()) {
			try {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						ChannelDefinition def = new ChannelDefinition();
						def.setName(line);
						def.setChannelName(line);
						channels.put(line, def);
					}
				}
			} catch (IOException ex) {
				AppLog.error("Unable to read channels of " + name + ": " + ex.getLocalizedMessage());
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * A channel of this device, or one a pin function registered; null if neither.
	 */
	public ChannelDefinition getChannel(String channelName) {
		ChannelDefinition def = channels.get(channelName);
		return def != null ? def : ChannelRegistry.getInstance().getChannel(channelName);
	}

	public List<String> getChannelNames() {
		return new ArrayList<>(channels.keySet());
	}

	public CommDriver getCommDriver() {
		return commDriver;
	}

	public void setCommDriver(CommDriver commDriver) {
		this.commDriver = commDriver;
	}

	@Override
	public boolean isChannel(String channelName) {
		if (getChannel(channelName) != null) {
			return true;
		}
		Device other = otherDevice(channelName);
		return other != null && other.isChannel(channelName.substring(other.getName().length() + 1));
	}

	@Override
	public double getChannelValue(String channelName) {
		if (channels.containsKey(channelName)) {
			Double v = commDriver == null ? null : commDriver.getChannelValue(channelName);
			return v == null ? 0 : v;
		}
		ChannelDefinition registered = ChannelRegistry.getInstance().getChannel(channelName);
		if (registered != null) {
			return SystemVariables.getInstance().getValue(registered.getChannelName());
		}
		Device other = otherDevice(channelName);
		return other == null ? 0 : other.getChannelValue(channelName.substring(other.getName().length() + 1));
	}

	/**
	 * The device that a name of the form device.channel names, if it is not this one.
	 */
	private Device otherDevice(String channelName) {
		int dot = channelName.indexOf('.');
		if (dot <= 0) {
			return null;
		}
		Device d = ConfigManager.getInstance().getDevice(channelName.substring(0, dot));
		return d == this ? null : d;
	}
}
