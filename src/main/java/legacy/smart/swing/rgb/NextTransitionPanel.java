/*
 * Draws a right-pointing horizontal arrow across the middle of the panel, in the foreground colour
 * when enabled and light grey when disabled. When a related button with a pattern node is set,
 * that node's transition time is centred just above the arrow as "T:<n>ms". The arrow is a 2 px
 * line plus a filled triangular head. The head is built from the line's direction vector and its
 * normal, and the line stops where the head's base begins.
 */
package legacy.smart.swing.rgb;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

class NextTransitionPanel extends JPanel {
  protected Color bc = new Color(250, 250, 250);

  private Dimension m_Dimension = null;

  /**
   * Optional; while it is null or has no node, only the arrow is drawn.
   */
  private RoundButton m_RelativeButton = null;

  public NextTransitionPanel(int width, int height) {
    m_Dimension = new Dimension(width, height);
    setPreferredSize(m_Dimension);
    bc = getBackground();
  }

  public void addRelativeButton(RoundButton button) {
    m_RelativeButton = button;
  }

  public void paintComponent(Graphics g) {
    setBackground(bc);

    Graphics2D g2D = (Graphics2D) g;

    // Draw background
    super.paintComponent(g);

    // Set rendering hint
    g2D.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Arrow head dimensions
    double alpha = 6.0; // Width of the arrow head
    double beta = 1.5; // Ratio of arrow head width to its length

    // Draw a horizontal line across the panel
    Line2D line1 =
        new Line2D.Float(
            1f, getHeight() / 2, getWidth() - (int) alpha, getHeight() / 2);

    // Start and end points of the arrow
    double x = 1;
    // The start and end share the same y, so vecY is 0 and the arrow is always horizontal with
    // length width - 3.
    double y = getHeight() / 2;
    double xx = getWidth() - 2;
    double yy = getHeight() / 2;

    // Draw arrow head at the end point
    double vecX = xx - x;
    double vecY = yy - y;
    double normX = -vecY;
    double normY = vecX;
    double d = Math.sqrt(vecX * vecX + vecY * vecY);

    // th scales the normal so the head reaches alpha/2 = 3 px on each side; ta scales the
    // direction so the base sits alpha/beta = 4 px before the end point.
    double th = (alpha) / (2.0 * d); // proportional variables
    double ta = (alpha) / (beta * d);

    // base of transition arrow
    double baseX = xx - ta * vecX;
    double baseY = yy - ta * vecY;

    Path2D p = new Path2D.Double();
    // top point
    p.moveTo(xx + vecX * (2) / d, yy + vecY * (2) / d);
    p.lineTo(baseX + th * normX, baseY + th * normY); // another point
    p.lineTo(baseX - th * normX, baseY - th * normY); // original point
    p.closePath();

    // choose the arrow color
    if (this.isEnabled()) {
      g2D.setColor(this.getForeground());
    } else {
      g2D.setColor(Color.LIGHT_GRAY);
    }
    // The 2 px line ends at width - alpha, which equals the base x (94 for width 100), so the
    // filled head joins it without overlap.
    g2D.setStroke(new BasicStroke(2));
    g2D.draw(line1);

    g2D.setStroke(new BasicStroke(1));
    g2D.fill(p);

    if (m_RelativeButton != null && m_RelativeButton.getInfoNode() != null) {
      RGBPatternNode node = m_RelativeButton.getInfoNode();
      Font font = g2D.getFont();
      FontMetrics metrics = new FontMetrics(font) {};
      String des = "T:" + String.valueOf(node.getTransitionTime()) + "ms";
      Rectangle2D bounds = metrics.getStringBounds(des, null);
      int widthInPixels = (int) bounds.getWidth();
      int heightInPixels = (int) bounds.getHeight();
      g2D
          .drawString(
              des,
              getWidth() / 2 - widthInPixels / 2,
              getHeight() / 2 - 4);
    }

    g2D.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
  }
}
