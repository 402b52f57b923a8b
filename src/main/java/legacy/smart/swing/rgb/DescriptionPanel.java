/*
 * Draws a two-line label above each registered RoundButton whose pattern node exists and is
 * enabled: "Color <id>" and then the node's holding time. Buttons are registered through addButton
 * into a map from button to text. Painting uses only the map's keys and rebuilds both lines from
 * the node each time, so the label follows the node's current holding time. Each label is centred
 * on its button's own location, used unchanged as an x coordinate in this panel.
 */
package legacy.smart.swing.rgb;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

class DescriptionPanel extends JPanel {
  protected Color bc = new Color(250, 250, 250);

  private Dimension m_Dimension = null;

  /**
   * Keyed by RoundButton instance, so adding the same button twice keeps one entry holding the
   * latest text.
   */
  protected Map m_Descriptions = new HashMap();

  public DescriptionPanel(int width, int height) {
    m_Dimension = new Dimension(width, height);
    setPreferredSize(m_Dimension);
    bc = getBackground();
  }

  public void addButton(RoundButton button) {
    // A null button is ignored; a button with no node is stored with empty text and skipped when
    // painting.
    if (button == null) {
      return;
    }
    RGBPatternNode node = button.getInfoNode();
    String desc = "";
    if (node != null) {
      desc = "H:" + String.valueOf(node.getHoldingTime()) + "ms";
    }
    m_Descriptions.put(button, desc);
  }

  public void updateDescription(RGBPatternNode node, String text) {
    String des = (String) m_Descriptions.get(node);
    if (des != null) {
      des = text;
    }
  }

  public void paintComponent(Graphics g) {
    setBackground(bc);
    Graphics2D g2D = (Graphics2D) g;
    super.paintComponent(g);

    g2D.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Font font = g2D.getFont();
    FontMetrics metrics = new FontMetrics(font) {};
    Set set = m_Descriptions.entrySet();
    Iterator i = set.iterator();
    while (i.hasNext()) {
      Map.Entry me = (Map.Entry) i.next();
      RoundButton button = (RoundButton) me.getKey();
      RGBPatternNode node = button.getInfoNode();
      if (node != null && node.isEnable()) {
        String name = "Color " + String.valueOf(button.getID());
        String des = "H:" + String.valueOf(node.getHoldingTime()) + "ms";
        Point point = button.getLocation();
        Rectangle2D bounds = metrics.getStringBounds(name, null);
        int widthInPixels = (int) bounds.getWidth();
        int heightInPixels = (int) bounds.getHeight();
        // Centred on the button, e.g. a button at x = 100 and 40 wide with a 30 px name draws at
        // 100 + (20 - 15) = 105, baseline 13.
        g2D.drawString(
            name, point.x + (button.getWidth() / 2 - widthInPixels / 2), 13);

        bounds = metrics.getStringBounds(des, null);
        widthInPixels = (int) bounds.getWidth();
        heightInPixels = (int) bounds.getHeight();
        // The second line's baseline is 15 plus the text height, placing it just below the name.
        g2D
            .drawString(
                des,
                point.x + (button.getWidth() / 2 - widthInPixels / 2),
                15 + heightInPixels);
      }
    }
    g2D.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
  }
}
