/*
 * Adds a click-to-close cross to tabs by wrapping each closeable tab's icon in a CloseTabIcon.
 * Painting records where the cross was drawn in crossBounds, and the pane's mouse listener tests
 * later left clicks against that rectangle. A cross that has not been painted yet has an empty
 * rectangle, so its tab cannot be closed. closeTab then polls the registered listeners and removes
 * the tab only when all of them agree.
 */
package legacy.smart.swing.component.closetab;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tabbed pane whose closeable tabs show a cross before their icon. A click on the cross asks the
 * CloseableTabbedPaneListeners in the order they were added; if none vetoes, the tab is removed.
 * addTab(String, Component) and addTab(String, Component, Icon, int) add closeable tabs;
 * addTab(String, Icon, Component) and addTabNonClosable add tabs without a cross.
 */
public class CloseableTabbedPane extends JTabbedPane {

	static Logger log = LogManager.getLogger(CloseableTabbedPane.class.getName());

	private static final int CROSS_SIZE = 9;

	private static final int GAP = 3;

	public CloseableTabbedPane() {
		super();
		// The listener covers the whole pane, so it first finds the tab under the pointer and then
		// checks whether the point also lies on that tab's cross; other clicks on a tab just
		// select it as usual.
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				int index = indexAtLocation(e.getX(), e.getY());
				if (index < 0) {
					return;
				}
				Icon icon = getIconAt(index);
				if (icon instanceof CloseTabIcon && ((CloseTabIcon) icon).crossBounds.contains(e.getX(), e.getY())) {
					closeTab(index);
				}
			}
		});
	}

	public void addCloseableTabbedPaneListener(CloseableTabbedPaneListener l) {
		// These listeners share JTabbedPane's listenerList with its other listeners; closeTab
		// picks out only the entries registered under this class.
		listenerList.add(CloseableTabbedPaneListener.class, l);
	}

	/**
	 * Adds a closeable tab at the end.
	 */
	public void addTab(String title, Component component) {
		addTab(title, component, null, -1);
	}

	/**
	 * Adds a closeable tab.
	 * @param index position of the tab; -1 (or out of range) appends it
	 */
	public void addTab(String title, Component component, Icon icon, int index) {
		// Example: with 3 tabs, index 7 or -1 becomes 3 and the tab is appended; index 1 inserts
		// it before the current second tab.
		if (index < 0 || index > getTabCount()) {
			index = getTabCount();
		}
		insertTab(title, new CloseTabIcon(icon), component, null, index);
	}

	/**
	 * Adds a tab without a cross at the end.
	 */
	public void addTabNonClosable(String title, Icon icon, Component component) {
		super.addTab(title, icon, component);
	}

	/**
	 * Asks the listeners and removes the tab when none of them vetoes.
	 */
	private void closeTab(int index) {
		// The component, not the index, identifies the tab after the listeners have run, since
		// index may no longer point at it by then.
		Component component = getComponentAt(index);
		Object[] listeners = listenerList.getListenerList();
		// getListenerList returns class/listener pairs in the order they were added; the first
		// listener that returns false ends the loop, so later listeners are never asked.
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == CloseableTabbedPaneListener.class
					&& !((CloseableTabbedPaneListener) listeners[i + 1]).closeTab(index)) {
				log.debug("close of tab " + index + " vetoed");
				return;
			}
		}
		// a listener may have removed or moved the tab already
		int current = indexOfComponent(component);
		if (current >= 0) {
			removeTabAt(current);
		}
	}

	/**
	 * Tab icon of a closeable tab: the cross, then the tab's own icon. It remembers where the cross
	 * was painted for the click test.
	 */
	private static class CloseTabIcon implements Icon {

		private final Icon icon;

		private final Rectangle crossBounds = new Rectangle();

		CloseTabIcon(Icon icon) {
			this.icon = icon;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Centres the cross vertically: with a 16-pixel own icon, getIconHeight is 16 and the
			// 9-pixel cross starts 3 pixels below y.
			int top = y + (getIconHeight() - CROSS_SIZE) / 2;
			crossBounds.setBounds(x, top, CROSS_SIZE, CROSS_SIZE);
			// Antialiasing and the wider stroke are set on a copy, so they do not carry over to
			// the own icon or to the rest of the tab painted with g.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.getForeground());
			g2.setStroke(new BasicStroke(1.6f));
			g2.drawLine(x + 1, top + 1, x + CROSS_SIZE - 2, top + CROSS_SIZE - 2);
			g2.drawLine(x + CROSS_SIZE - 2, top + 1, x + 1, top + CROSS_SIZE - 2);
			g2.dispose();
			if (icon != null) {
				// The own icon starts 12 pixels right of x (the cross plus GAP) and is centred in
				// the combined height.
				icon.paintIcon(c, g, x + CROSS_SIZE + GAP, y + (getIconHeight() - icon.getIconHeight()) / 2);
			}
		}

		public int getIconWidth() {
			// Example: a 16-pixel-wide own icon gives 9 + 3 + 16 = 28; without one, the icon is
			// just the 9-pixel cross.
			return CROSS_SIZE + (icon == null ? 0 : GAP + icon.getIconWidth());
		}

		public int getIconHeight() {
			return Math.max(CROSS_SIZE, icon == null ? 0 : icon.getIconHeight());
		}
	}
}
