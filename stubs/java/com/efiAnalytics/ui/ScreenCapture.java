/*
 * Paints the component into an RGB image of the given size and writes it as a PNG file. It throws
 * AppException for a size that is not positive or when the write fails.
 */
package com.efiAnalytics.ui;

import exceptions.AppException;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the outside UI library's screen capture: paints a component into a PNG file.
 */
public class ScreenCapture {
	public void saveImage(Component c, File file, int width, int height) throws AppException {
		if (width <= 0 || height <= 0) {
			throw new AppException("Nothing to capture: " + width + "x" + height);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			c.paint(g);
		} finally {
			g.dispose();
		}
		try {
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			throw new AppException("Failed to write " + file + ": " + e.getLocalizedMessage(), e);
		}
	}
}
