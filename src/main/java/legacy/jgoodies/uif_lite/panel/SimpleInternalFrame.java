/*
 * Builds a bordered panel whose north region is a painted header holding the title label in its
 * centre and, when set, a tool bar on its east side, while the content fills the centre of the
 * panel. Content and tool bar are replaced in place: the old component is removed before the new
 * one is added, and null leaves the slot empty.
 */
package legacy.jgoodies.uif_lite.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Panel framed like an internal frame: a title bar with a gradient background holding an icon, the
 * title and an optional tool bar, above the content.
 */
public class SimpleInternalFrame extends JPanel {

	private final JLabel titleLabel;

	private final JPanel header;

	private JToolBar toolBar;

	private Component content;

	public SimpleInternalFrame(String title) {
		super(new BorderLayout());
		titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		// Colours come from the look and feel through color(), with a fixed fallback when the key
		// is missing.
		titleLabel.setForeground(color("InternalFrame.activeTitleForeground", Color.WHITE));
		header = new GradientPanel();
		header.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 1));
		header.add(titleLabel, BorderLayout.CENTER);
		add(header, BorderLayout.NORTH);
		setBorder(BorderFactory.createLineBorder(color("controlShadow", Color.GRAY)));
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public void setFrameIcon(Icon icon) {
		titleLabel.setIcon(icon);
	}

	public void setContent(Component newContent) {
		if (content != null) {
			remove(content);
		}
		content = newContent;
		if (content != null) {
			add(content, BorderLayout.CENTER);
		}
		// Layout must be redone after the child changes, otherwise the new content stays unsized
		// until the next resize.
		revalidate();
		repaint();
	}

	public void setToolBar(JToolBar newToolBar) {
		if (toolBar != null) {
			header.remove(toolBar);
		}
		toolBar = newToolBar;
		if (toolBar != null) {
			// The tool bar is made non-floatable, transparent and borderless so the gradient shows
			// through and it cannot be dragged out of the header.
			toolBar.setFloatable(false);
			toolBar.setOpaque(false);
			toolBar.setBorder(BorderFactory.createEmptyBorder());
			header.add(toolBar, BorderLayout.EAST);
		}
		header.revalidate();
		header.repaint();
	}

	private static Color color(String key, Color fallback) {
		Color c = UIManager.getColor(key);
		return c == null ? fallback : c;
	}

	/** Title bar: gradient from the active title colour to the panel background. */
	private static class GradientPanel extends JPanel {

		GradientPanel() {
			super(new BorderLayout());
			// Not opaque, so super.paintComponent does not fill over the gradient painted just
			// before it.
			setOpaque(false);
		}

		protected void paintComponent(Graphics g) {
			Color from = color("InternalFrame.activeTitleBackground", new Color(60, 90, 150));
			Color to = color("Panel.background", Color.LIGHT_GRAY);
			// Painting on a copy that is then disposed keeps the changed paint from leaking into
			// later painting done with g.
			Graphics2D g2 = (Graphics2D) g.create();
			// The gradient runs horizontally across the full width, from the title colour at the
			// left edge to the panel background at the right.
			g2.setPaint(new GradientPaint(0, 0, from, getWidth(), 0, to));
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.dispose();
			super.paintComponent(g);
		}
	}
}
