/*
 * Paints a fixed 18 by 12 pixel swatch as two rectangles: black over the whole area, then the
 * colour inset by borderWidth on every side.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Colour swatch: a box filled with a colour inside a black frame of the given width.
 */
public class BoxIcon implements Icon {

	private static final int WIDTH = 18;

	private static final int HEIGHT = 12;

	private final Color color;

	private final int borderWidth;

	public BoxIcon(Color color, int borderWidth) {
		this.color = color;
		this.borderWidth = borderWidth;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(Color.BLACK);
		g.fillRect(x, y, WIDTH, HEIGHT);
		g.setColor(color);
		// Example: borderWidth 2 leaves a 14 by 8 colour area; 0 leaves no frame, and 6 or more
		// leaves no colour area at all.
		g.fillRect(x + borderWidth, y + borderWidth, WIDTH - 2 * borderWidth, HEIGHT - 2 * borderWidth);
	}

	public int getIconWidth() {
		return WIDTH;
	}

	public int getIconHeight() {
		return HEIGHT;
	}
}
