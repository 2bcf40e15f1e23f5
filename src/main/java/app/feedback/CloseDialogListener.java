/*
 * Button handler that accepts and closes a dialog. With a content panel, the dialog is disposed
 * only when the panel's onAccept returns true, so the panel can veto closing. Without a panel, the
 * dialog closes at once.
 */
package app.feedback;

import com.efiAnalytics.ui.DialogContent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class CloseDialogListener implements ActionListener {
	DialogContent panel;
	JDialog dialog;
	final FeedbackDialog feedbackDialog;
	
	CloseDialogListener(FeedbackDialog feedbackDialog, DialogContent panel, JDialog dialog) {
		this.feedbackDialog = feedbackDialog;
		this.panel = panel;
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent event) {
		if (panel != null) {
			if (panel.onAccept())
				dialog.dispose();
		} else {
			dialog.dispose();
		}
	}

	
}
