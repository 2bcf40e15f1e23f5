package com.efiAnalytics.apps.ts.dashboard;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;

import javax.swing.JComponent;

/**
 * Stand-in for the outside dashboard renderer (not rebuilt): a plain component that shows the
 * name of the dash file it was made from.
 */
public class Dashboard extends JComponent {
	private final File dashFile;

	public Dashboard(File dashFile) {
		this.dashFile = dashFile;
	}

	public void refreshRegistrationState() {
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.WHITE);
		g.setFont(g.getFont().deriveFont(Font.BOLD, 28f));
		g.drawString(dashFile.getName(), 20, getHeight() / 2);
	}
}
