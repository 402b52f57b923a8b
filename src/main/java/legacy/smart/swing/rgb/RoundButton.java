/*
 * A circular Swing button that carries a numeric ID, a two-way link to the RGBPatternNode it
 * shows, and a NextButton link that BuildNodesFromString follows to hand buttons to nodes in
 * order.
 */
package legacy.smart.swing.rgb;

import java.awt.Dimension;
import java.awt.geom.Ellipse2D;

import javax.swing.Action;
import javax.swing.Icon;

class RoundButton extends RoundedCornerButton
{

	private int m_Id = 0;
	private RGBPatternNode m_InfoNode = null;
	public int DisplayState = 0;
	public RoundButton NextButton = null;
	public NextTransitionPanel ArrivalTransition = null;
	
	/**
	 * Each constructor only adds the ID, which RGBPatternNode uses as the node's ID.
	 */
	public RoundButton(int id) {
    super();
    m_Id = id;
  }

  public RoundButton(int id, Icon icon) {
    super(icon);
    m_Id = id;
  }

  public RoundButton(int id, String text) {
    super(text);
    m_Id = id;
  }

  public RoundButton(int id, Action action) {
    super(action);
    m_Id = id;
  }

  public RoundButton(int id, String text, Icon icon) {
    super(text, icon);
    m_Id = id;
  }

  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // The preferred size is always 60 by 60, whatever the parent computes.
    int s = 60;
    d.setSize(s,s);
    return d;
  }

  protected void initShape() {
    // Shapes are rebuilt only when the bounds differ from the cached base; width is used for both
    // axes, so the shape stays a circle, and the highlight is inset 4 px.
    if(!getBounds().equals(base)) {
      base = getBounds();
      shape = new Ellipse2D.Float(0,0,getWidth()-1,getWidth()-1);
      /** circular highlight */
      border = new Ellipse2D.Float(4, 4, getWidth()-1-8, getWidth()-1-8);
    }
  }
  
  public int getID()
  {
	  return m_Id;
  }
  
  public RGBPatternNode getInfoNode()
  {
	  return m_InfoNode;
  }
  
  public void setInfoNode(RGBPatternNode aNode)
  {
	  // The guard ends the mutual call with RGBPatternNode.setRelativeButton; passing null clears
	  // only this side.
	  if (m_InfoNode != aNode)
	  {
		  m_InfoNode = aNode;
		  if(m_InfoNode != null)
			  m_InfoNode.setRelativeButton(this);
	  }
  }
}
