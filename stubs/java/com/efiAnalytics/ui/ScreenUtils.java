package com.efiAnalytics.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Stand-in for the outside UI library's screen helpers, read from the local graphics environment.
 */
public class ScreenUtils {
	public static int getScreenCount() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
	}

	public static Rectangle getScreenBounds(int screenIndex) {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[screenIndex]
				.getDefaultConfiguration().getBounds();
	}
}
