/*
 * Holds one non-opaque panel with a centered flow layout that the main window can place over its
 * content. Each message is added to it as a large, bold, white-on-dark label.
 */
package gui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The transparent pane over the main window that shows messages on top of the dash.
 */
public class OverlayManager {
	private static OverlayManager instance = null;

	private final JPanel overlayPane = new JPanel(new FlowLayout(FlowLayout.CENTER));

	private OverlayManager() {
		overlayPane.setOpaque(false);
	}

	public static synchronized OverlayManager getInstance() {
		if (instance == null) {
			instance = new OverlayManager();
		}
		return instance;
	}

	public JPanel getOverlayPane() {
		return overlayPane;
	}

	/**
	 * The label is built and added on the Swing event thread, so this may be called from any
	 * thread. Labels are only ever added here, so each call appends one more message beside the
	 * earlier ones.
	 */
	public void showMessage(String message) {
		SwingUtilities.invokeLater(() -> {
			JLabel label = new JLabel(message);
			label.setOpaque(true);
			label.setBackground(Color.DARK_GRAY);
			label.setForeground(Color.WHITE);
			label.setFont(label.getFont().deriveFont(Font.BOLD, 24f));
			overlayPane.add(label);
			overlayPane.revalidate();
			overlayPane.repaint();
		});
	}
}
