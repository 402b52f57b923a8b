/*
 * Paints a fixed three-line legend and then every back transition in the current container. Each
 * transition draws itself, given this panel and the shared Graphics2D. Callers swap the container
 * through updateTransitions, which calls updateUI to refresh the panel. While no container is set,
 * only the background is painted.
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
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JPanel;

class BackTransitionPanel extends JPanel {
  protected Color bc = new Color(250, 250, 250);

  private Dimension m_Dimension = null;

  private int m_ID = 0;

  protected RGBBackTransitionContainer m_Transitions = null;

  public BackTransitionPanel(int width, int height) {
    m_Dimension = new Dimension(width, height);
    setPreferredSize(m_Dimension);
    // Replaces the default colour with the look-and-feel background, which paintComponent
    // reapplies before every paint.
    bc = getBackground();
  }

  public void updateTransitions(RGBBackTransitionContainer transitions) {
    m_Transitions = transitions;
    updateUI();
  }

  public void paintComponent(Graphics g) {
    Graphics2D g2D = (Graphics2D) g;
    setBackground(bc);
    super.paintComponent(g);
    if (m_Transitions == null) {
      return;
    }
    BasicStroke stroke = new BasicStroke(1.0f);
    g2D.setStroke(stroke);
    g2D.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Font font = g2D.getFont();
    FontMetrics metrics = new FontMetrics(font) {};

    String title = "NOTES: ";
    Rectangle2D bounds = metrics.getStringBounds(title, null);
    int widthInPixels = (int) bounds.getWidth();
    // The measured title height sets the legend's line spacing, so lines fall at y = 15, 15+h and
    // 15+2h; with h = 15 that is 15, 30 and 45.
    int heightInPixels = (int) bounds.getHeight();
    System.out.println(
        "Size of '" + title + "' in pixel: " + widthInPixels + ", " + heightInPixels);
    g2D.drawString(title, 15, 15);

    title = "- [H]: Holding time in ms";
    g2D.drawString(title, 15, heightInPixels + 15);

    title = "- [T]: Transition time in ms";
    g2D.drawString(title, 15, 2 * heightInPixels + 15);

    Iterator i = m_Transitions.getIterator();
    while (i.hasNext()) {
      RGBPatternTransition trans = (RGBPatternTransition) i.next();
      trans.drawTransition(this, g2D);
    }

    // Turns antialiasing back off so later painting through this Graphics object is not affected
    // by the hint set above.
    g2D.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
  }
}
