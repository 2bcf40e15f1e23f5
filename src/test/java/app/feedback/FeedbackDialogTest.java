/*
 * Drives the feedback dialog through the Swing event thread. open clicks the "Feedback..." item of
 * the default view's pop-up menu, and the test then clicks rating, OK and Cancel buttons that it
 * finds by walking the component tree. A rating of 4 must raise no message dialog, while a rating
 * of 2 must raise a dialog holding a JOptionPane. The test finds that dialog by polling the open
 * windows and disposes it before pressing OK.
 */
package app.feedback;

import app.AppController;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import views.ViewRegistry;

import static org.junit.jupiter.api.Assertions.*;

class FeedbackDialogTest {

	/**
	 * Depth-first walk that adds each descendant of c of the given type to found and returns that
	 * same list. A matching component that is itself a Container is still searched further.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	/**
	 * Returns the first button whose text is exactly text. get() throws NoSuchElementException
	 * when none matches, which fails the test.
	 */
	static AbstractButton button(FeedbackDialog d, String text) {
		return find(d, AbstractButton.class, new ArrayList<>()).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	/**
	 * Polls up to tries times, 100 ms apart, for a showing JDialog that contains a JOptionPane,
	 * and returns null if none appears. With tries of 5 the wait is about half a second.
	 */
	static JDialog messageDialog(int tries) throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && !find((JDialog) w, JOptionPane.class, new ArrayList<>()).isEmpty()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** Opens the dialog as a user does: the main window's pop-up menu, "Feedback...". */
	static FeedbackDialog open() throws Exception {
		// Runs on the event thread and waits for it to finish. The main frame is fetched before
		// the pop-up menu is read, and its result is unused.
		SwingUtilities.invokeAndWait(() -> {
			AppController.getInstance().getMainFrame();
			for (Component item : ViewRegistry.getDefaultView().getComponentPopupMenu().getComponents()) {
				if (item instanceof AbstractButton && ((AbstractButton) item).getText().equals("Feedback...")) {
					((AbstractButton) item).doClick();
				}
			}
		});
		// This search runs after invokeAndWait has returned, so the click has already been
		// handled. It returns null if no FeedbackDialog is showing.
		for (Window w : Window.getWindows()) {
			if (w instanceof FeedbackDialog && w.isShowing()) {
				return (FeedbackDialog) w;
			}
		}
		return null;
	}

	@Test
	void ratingsExplanationOkAndCancel() throws Exception {
		System.setProperty("app.dir", Files.createTempDirectory("app-C-fb").toString());
		// A one-element array lets the lambdas sent to the event thread read the dialog even
		// though it is reassigned later.
		FeedbackDialog[] d = new FeedbackDialog[1];
		d[0] = open();
		assertNotNull(d[0]);

		SwingUtilities.invokeAndWait(() -> button(d[0], "4").doClick());
		assertEquals(4, d[0].rating);
		// Five polls, about half a second, to confirm that no question shows up.
		assertNull(messageDialog(5), "no question for a good rating");

		// invokeLater, not invokeAndWait, in case the question for a low rating blocks the click
		// until it closes. The test thread stays free to find and dispose it.
		SwingUtilities.invokeLater(() -> button(d[0], "2").doClick());
		// Up to 50 polls, about five seconds, for the question to appear.
		JDialog question = messageDialog(50);
		assertNotNull(question, "a low rating asks for an explanation");
		assertEquals(2, d[0].rating);
		SwingUtilities.invokeAndWait(question::dispose);

		SwingUtilities.invokeAndWait(() -> button(d[0], "OK").doClick());
		assertFalse(d[0].isDisplayable());

		// A second dialog is opened to check that Cancel also closes it.
		d[0] = open();
		SwingUtilities.invokeAndWait(() -> button(d[0], "Cancel").doClick());
		assertFalse(d[0].isDisplayable());
	}
}
