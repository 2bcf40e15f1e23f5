package com.efiAnalytics.iopins.config;

import lombok.Data;

/**
 * Stand-in for the pin configuration bean of the I/O pin library: which pin of which platform
 * and connector a function uses, in what mode, and its states. A new pin idles HIGH.
 */
@Data
public class PinConfiguration {
	private String platformId;
	private String connectorId;
	private String logicalName;
	private String assignedPinMode;
	private String assignedPinResistance;
	private String initialPinState = "HIGH";
	private String activePinState;
	private String shutdownPinState;
}
