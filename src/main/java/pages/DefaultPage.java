package pages;

import com.efiAnalytics.apps.ts.dashboard.Dashboard;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The main window's default view: the dashboard currently shown.
 */
public class DefaultPage extends JPanel {

	public DefaultPage() {
		super(new BorderLayout());
	}

	public void showDashboard(Dashboard dashboard) {
		removeAll();
		if (dashboard != null) {
			add(dashboard, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}
}
