/*
 * Records a feedback rating chosen with a radio button. The rating is stored on the owning
 * FeedbackDialog, and a low rating shows a message asking the user to explain their issues.
 */
package app.feedback;

import com.efiAnalytics.ui.UiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

import app.i18n.Translator;

class RatingListener implements ActionListener {
	final FeedbackDialog feedbackDialog;

	RatingListener(FeedbackDialog feedbackDialog) {
		this.feedbackDialog = feedbackDialog;
	}

	public void actionPerformed(ActionEvent event) {
		// The button's label is the rating itself and must be a plain integer such as "4"; any
		// other text makes parseInt throw.
		String ratingStr = ((JRadioButton)event.getSource()).getText();
		
		feedbackDialog.rating = Integer.parseInt(ratingStr);
		
		// A rating of 1 or 2 shows the prompt, passing along the dialog's explanation field; 3 and
		// above show nothing.
		if(feedbackDialog.rating < 3){
			UiUtils.showMessage(Translator.translate(Translator.translate("Please explain what you have had issues with below so they can be addressed.")), feedbackDialog.explanation);
		}
	}
}
