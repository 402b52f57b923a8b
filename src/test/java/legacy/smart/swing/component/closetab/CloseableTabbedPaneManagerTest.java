/*
 * Checks that the tab manager closes a tab added as closeable when its cross is clicked and then
 * no longer reports its key, while a tab added as non-closeable survives clicks across its whole
 * width.
 */
package legacy.smart.swing.component.closetab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Test;

public class CloseableTabbedPaneManagerTest {

	/**
	 * The main window's tabs: the cross of an editor tab closes it and the manager forgets its
	 * key; the home tab has no cross.
	 */
	@Test
	public void crossClosesEditorTabButNotHomeTab() {
		CloseableTabbedPaneManager manager = new CloseableTabbedPaneManager();
		manager.addNonCloseableComponent("HOME", "Home", null, new JPanel());
		manager.addCloseableComponent("dev1", "Device 1", null, new JPanel());
		CloseableTabbedPane pane = manager.getCloseableTabbedPane();

		// Every point on the home tab's middle line is clicked, and both tabs must still be there.
		clickAlongTab(pane, 0);
		assertEquals(2, pane.getTabCount());

		clickAlongTab(pane, 1);
		assertEquals(1, pane.getTabCount());
		assertEquals("Home", pane.getTitleAt(0));
		assertNull(manager.isPresent("dev1"));
	}

	/** Clicks each point of the middle line of a tab until the tab count changes. */
	private static void clickAlongTab(CloseableTabbedPane pane, int index) {
		// Size, layout and a paint into an off-screen image give the tabs real bounds before any
		// mouse event is sent, without showing a window.
		pane.setSize(500, 300);
		pane.doLayout();
		BufferedImage image = new BufferedImage(500, 300, BufferedImage.TYPE_INT_RGB);
		pane.paint(image.getGraphics());
		int count = pane.getTabCount();
		Rectangle tab = pane.getBoundsAt(index);
		// The loop stops as soon as the tab count changes, so at most one tab closes per call.
		for (int x = tab.x; x < tab.x + tab.width && pane.getTabCount() == count; x++) {
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, x, tab.y + tab.height / 2, 1,
					false, MouseEvent.BUTTON1));
		}
	}
}
