package com.efiAnalytics.iopins.config;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the saved configuration bean of one pin function instance: its function and
 * instance names, its settings in order, and its pins.
 */
@Data
public class PinFunctionConfig {
	private String functionName;
	private String instanceName;
	private Map<String, Object> settings = new LinkedHashMap<>();
	private PinConfiguration[] pinConfigurations;

	public void setSetting(String name, Object value) {
		settings.put(name, value);
	}
}
