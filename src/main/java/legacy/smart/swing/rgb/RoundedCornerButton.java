/*
 * Replaces the look and feel's button painting with a rounded rectangle. paintComponent fills it,
 * paintBorder outlines it and adds a ring while the button has focus, and contains limits hits to
 * it. All three call initShape first, so whichever runs first after a resize sees current shapes.
 */
package legacy.smart.swing.rgb;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button drawn as a shape filled with its background colour: an outline, a highlight ring while it
 * has the focus, and clicks only inside the shape. Subclasses change the shape in initShape().
 */
public class RoundedCornerButton extends JButton {

	private static final float ARC = 16f;

	/** outline of the button */
	protected Shape shape;

	/** highlight ring inside the outline */
	protected Shape border;

	/** bounds the shapes were built for */
	protected Shape base;

	public RoundedCornerButton() {
		super();
		init();
	}

	public RoundedCornerButton(Icon icon) {
		super(icon);
		init();
	}

	public RoundedCornerButton(String text) {
		super(text);
		init();
	}

	public RoundedCornerButton(Action a) {
		super(a);
		init();
	}

	public RoundedCornerButton(String text, Icon icon) {
		super(text, icon);
		init();
	}

	private void init() {
		// Without these calls, the look and feel would paint its square background and focus
		// rectangle around the rounded shape.
		setContentAreaFilled(false);
		setFocusPainted(false);
	}

	/**
	 * Builds shape and border from the current bounds, when they changed.
	 */
	protected void initShape() {
		// getBounds returns a new Rectangle, so base keeps a copy; a move also counts as a change
		// and rebuilds the shapes.
		if (!getBounds().equals(base)) {
			base = getBounds();
			// The outline is one pixel smaller than the button so its stroke fits inside, and the
			// ring is inset 2 pixels.
			shape = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
			border = new RoundRectangle2D.Float(2, 2, getWidth() - 5, getHeight() - 5, ARC, ARC);
		}
	}

	protected void paintComponent(Graphics g) {
		initShape();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color color = getBackground();
		// Pressing darkens the fill; hovering without pressing brightens it.
		if (getModel().isArmed() && getModel().isPressed()) {
			color = color.darker();
		} else if (getModel().isRollover()) {
			color = color.brighter();
		}
		g2.setColor(color);
		g2.fill(shape);
		g2.dispose();
		// The text and icon are painted after the fill, so they lie on top of it.
		super.paintComponent(g);
	}

	protected void paintBorder(Graphics g) {
		initShape();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.GRAY);
		g2.draw(shape);
		if (hasFocus()) {
			g2.setColor(Color.DARK_GRAY);
			g2.setStroke(new BasicStroke(2f));
			g2.draw(border);
		}
		g2.dispose();
	}

	public boolean contains(int x, int y) {
		initShape();
		// Clicks in the corners outside the rounded outline do not reach the button.
		return shape.contains(x, y);
	}
}
