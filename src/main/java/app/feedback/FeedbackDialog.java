/*
 * Builds a non-modal feedback window with a row of five grouped radio buttons labelled 1 to 5, a
 * scrollable text area and OK and Cancel buttons. As DialogContent it answers onAccept by writing
 * the rating and text to the application log, and onCancel by returning true with nothing else
 * done.
 */
package app.feedback;

import app.i18n.Translator;
import app.startup.AppInfo;

import com.efiAnalytics.ui.DialogContent;

import util.AppLog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks the user for a rating from 1 to 5 and an explanation; OK records the feedback in the
 * application log, Cancel drops it.
 */
public class FeedbackDialog extends JDialog implements DialogContent {
	/**
	 * Starts at 0, outside the 1 to 5 of the buttons; onAccept logs whatever value it holds at
	 * that moment.
	 */
	int rating = 0;
	final JTextArea explanation = new JTextArea(5, 40);

	public FeedbackDialog(Frame owner) {
		super(owner, Translator.translate("Feedback"), false);
		JPanel ratings = new JPanel(new FlowLayout());
		ratings.add(new JLabel(Translator.translate("How would you rate") + " " + AppInfo.appName + "?"));
		ButtonGroup group = new ButtonGroup();
		// The ButtonGroup keeps at most one of the five buttons selected at a time.
		for (int i = 1; i <= 5; i++) {
			JRadioButton button = new JRadioButton(Integer.toString(i));
			button.addActionListener(new RatingListener(this));
			group.add(button);
			ratings.add(button);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(Translator.translate("OK"));
		ok.addActionListener(new CloseDialogListener(this, this, this));
		buttons.add(ok);
		JButton cancel = new JButton(Translator.translate("Cancel"));
		cancel.addActionListener(new ClosePanelListener(this, this, this));
		buttons.add(cancel);

		getContentPane().add(ratings, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(explanation), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack must come first: setLocationRelativeTo centres the window using its size, which is
		// only known after packing.
		pack();
		setLocationRelativeTo(owner);
	}


	@Override
	public boolean onAccept() {
		// Rating and text are logged as they stand, with no check that either was filled in.
		AppLog.info("Feedback: rating " + rating + ", " + explanation.getText());
		return true;
	}

	@Override
	public boolean onCancel() {
		return true;
	}
}
