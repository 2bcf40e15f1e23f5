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

import static org.junit.jupiter.api.Assertions.*;

class FeedbackDialogTest {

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

	static AbstractButton button(FeedbackDialog d, String text) {
		return find(d, AbstractButton.class, new ArrayList<>()).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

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

	@Test
	void ratingsExplanationOkAndCancel() throws Exception {
		System.setProperty("app.dir", Files.createTempDirectory("app-C-fb").toString());
		FeedbackDialog[] d = new FeedbackDialog[1];
		SwingUtilities.invokeAndWait(() -> d[0] = AppController.getInstance().getMainFrame().showFeedbackDialog());
		assertTrue(d[0].isShowing());

		SwingUtilities.invokeAndWait(() -> button(d[0], "4").doClick());
		assertEquals(4, d[0].rating);
		assertNull(messageDialog(5), "no question for a good rating");

		SwingUtilities.invokeLater(() -> button(d[0], "2").doClick());
		JDialog question = messageDialog(50);
		assertNotNull(question, "a low rating asks for an explanation");
		assertEquals(2, d[0].rating);
		SwingUtilities.invokeAndWait(question::dispose);

		SwingUtilities.invokeAndWait(() -> button(d[0], "OK").doClick());
		assertFalse(d[0].isDisplayable());

		SwingUtilities.invokeAndWait(() -> d[0] = AppController.getInstance().getMainFrame().showFeedbackDialog());
		SwingUtilities.invokeAndWait(() -> button(d[0], "Cancel").doClick());
		assertFalse(d[0].isDisplayable());
	}
}
