/*
 * Static helpers that wrap components in Swing scroll and split panes with their borders removed,
 * so a pane nested inside an already framed panel does not draw a second frame.
 */
package legacy.jgoodies.uif_lite.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Scroll and split panes without borders, for nesting inside framed panels.
 */
public final class Factory {

	private Factory() {
	}

	public static JScrollPane createStrippedScrollPane(Component component) {
		JScrollPane scrollPane = new JScrollPane(component);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		return scrollPane;
	}

	/**
	 * @param orientation JSplitPane.HORIZONTAL_SPLIT or VERTICAL_SPLIT
	 * @param resizeWeight share of extra space that goes to the left (top) component
	 */
	public static JSplitPane createStrippedSplitPane(int orientation, Component left, Component right,
			double resizeWeight) {
		JSplitPane split = new JSplitPane(orientation, left, right);
		split.setBorder(BorderFactory.createEmptyBorder());
		split.setOneTouchExpandable(false);
		// With resizeWeight 0.3, 30% of any extra space goes to the left (top) component and 70%
		// to the right (bottom) one.
		split.setResizeWeight(resizeWeight);
		// Only the basic look-and-feel UI exposes the divider; with other UIs the divider keeps
		// its own border.
		if (split.getUI() instanceof BasicSplitPaneUI) {
			((BasicSplitPaneUI) split.getUI()).getDivider().setBorder(null);
		}
		return split;
	}
}
