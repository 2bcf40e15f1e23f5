/*
 * Button handler that cancels and closes a dialog. With a content panel, the dialog is disposed
 * only when the panel's onCancel returns true, so the panel can keep the dialog open. Without a
 * panel, it closes at once.
 */
package app.feedback;

import com.efiAnalytics.ui.DialogContent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class ClosePanelListener implements ActionListener {
	DialogContent panel;
	JDialog dialog;
	final FeedbackDialog feedbackDialog;
	
	ClosePanelListener(FeedbackDialog feedbackDialog, DialogContent panel, JDialog dialog) {
		this.feedbackDialog = feedbackDialog;
		this.panel = panel;
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent event) {
		if (panel != null) {
			if (panel.onCancel())
				dialog.dispose();
		} else {
			dialog.dispose();
		}
	}
	
}
