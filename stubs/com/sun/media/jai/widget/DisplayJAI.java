/*
 * Stand-in for the JAI display widget of the same name (the library is not available from a
 * registry). A panel that shows an image at its natural size at the top left corner.
 */
package com.sun.media.jai.widget;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

public class DisplayJAI extends JPanel {

	private RenderedOp source;

	public DisplayJAI(RenderedOp image) {
		set(image);
	}

	public void set(RenderedOp image) {
		source = image;
		setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(source.getAsBufferedImage(), 0, 0, null);
	}
}
