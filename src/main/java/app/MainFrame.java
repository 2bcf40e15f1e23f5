/*
 * Builds the main window around a DefaultPage that shows one dashboard at a time, chosen by a
 * column and row in the grid of the open project. showDash stores the position, finds the dash
 * file and loads its Dashboard on the calling thread, then passes the display step to the Swing
 * event thread. busy stays true between those two steps so callers can tell a switch is in
 * progress. Closing the window or choosing Exit both go through AppController.exitApp.
 */
package app;

import app.feedback.FeedbackDialog;
import app.startup.AppContext;
import app.startup.AppInfo;

import com.efiAnalytics.apps.ts.dashboard.Dashboard;

import dashboard.DashboardManager;

import gui.OverlayManager;

import pages.DefaultPage;

import views.ViewRegistry;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The main window: shows the current dash of the open project's dash grid, with the overlay
 * pane on top and a pop-up menu (feedback, exit).
 */
public class MainFrame extends JFrame {
	/**
	 * volatile so that a position written by showDash on one thread is seen by readers on other
	 * threads.
	 */
	private volatile int currentColumn = 0;
	private volatile int currentRow = 0;
	private volatile boolean busy = false;
	private final DefaultPage dashPanel;

	MainFrame() {
		super(AppInfo.appName);
		// The close button does nothing by itself; the listener below routes it through exitApp so
		// the process ends the same way as from the menu.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				AppController.getInstance().exitApp();
			}
		});
		setSize(800, 480);
		// Reuses the registered default view when it is a DefaultPage, otherwise registers a new
		// one, so the registry and this window share one panel.
		if (ViewRegistry.getDefaultView() instanceof DefaultPage) {
			dashPanel = (DefaultPage) ViewRegistry.getDefaultView();
		} else {
			dashPanel = new DefaultPage();
			ViewRegistry.add(dashPanel);
		}
		getContentPane().add(dashPanel, BorderLayout.CENTER);
		// The overlay pane goes above the dash, and the glass pane must be made visible for it to
		// show.
		setGlassPane(OverlayManager.getInstance().getOverlayPane());
		getGlassPane().setVisible(true);

		JPopupMenu menu = new JPopupMenu();
		JMenuItem feedback = new JMenuItem("Feedback...");
		feedback.addActionListener(e -> showFeedbackDialog());
		menu.add(feedback);
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(e -> AppController.getInstance().exitApp());
		menu.add(exit);
		dashPanel.setComponentPopupMenu(menu);
	}

	private void showFeedbackDialog() {
		new FeedbackDialog(this).setVisible(true);
	}

	public int getCurrentColumnIndex() {
		return currentColumn;
	}

	public int getCurrentRowIndex() {
		return currentRow;
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Makes the dash at a grid column and row the current one and shows it.
	 */
	public void showDash(int column, int row) {
		busy = true;
		currentColumn = column;
		currentRow = row;
		// Row-major index: with 3 columns, column 1 and row 2 give 2*3+1 = 7. An index at or past
		// the dash count gives a null file, which is passed to setDashboard.
		int index = row * AppContext.getInstance().getColumnCount() + column;
		File dashFile = index < AppContext.getInstance().getDashCount() ? AppContext.getInstance().getDashFile(index) : null;
		Dashboard dashboard = DashboardManager.getInstance().setDashboard(dashFile);
		EventQueue.invokeLater(() -> {
			dashPanel.showDashboard(dashboard);
			// Cleared only after the panel shows the new dashboard, on the event thread.
			busy = false;
		});
	}
}
