/*
 * Represents a loop-back link from one pattern node to another and builds the shapes that draw it
 * below the buttons. Each endpoint's x comes from getTargetPoint on its node, which returns null
 * unless this transition is in that node's reference list. Both y values are then forced to 3
 * pixels above the parent's bottom edge. The weight, the difference of the two button IDs, raises
 * the line and arc, so longer jumps sit higher. drawTransition paints an arc, the arrowhead from
 * getArrowPath2D and the title built by the constructor.
 */
package legacy.smart.swing.rgb;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

class RGBPatternTransition 
{
	//CONSTANT
	final static int DELTA_HEIGHT = 65; 
	//------------------------ PRIVATE MEMBER ------------------------//
	
	//relation
	private RGBPatternNode m_FromNode;
	private RGBPatternNode m_ToNode;
	private String m_Title = "";
	
	//------------------------ PUBLIC FUNTCTIONS ------------------------//
	public RGBPatternTransition(RGBPatternNode fromNode, RGBPatternNode toNode)
	{
		m_FromNode = fromNode;
		m_ToNode = toNode;
		// The title uses the from node's loop count and the to node's transition time: two or more
		// gives "N loops", one gives "1 loop", negative gives "Infinite loop", and zero leaves it
		// empty so no text is drawn.
		if (fromNode.getLoopbackNum() > 1)
			m_Title = String.format("%d loops - T:%dms",fromNode.getLoopbackNum(), toNode.getTransitionTime());
		else if (fromNode.getLoopbackNum() == 1)
			m_Title = String.format("%d loop - T:%dms",fromNode.getLoopbackNum(), toNode.getTransitionTime());
		else if (fromNode.getLoopbackNum() < 0)
			m_Title = String.format("Infinite loop - T:%dms",toNode.getTransitionTime());
	}
	
	public RGBPatternNode getFromNode()
	{
		return m_FromNode;
	}
	
	public RGBPatternNode getToNode()
	{
		return m_ToNode;
	}
	
	public int getWeight()
	{
		// Example: from ID 5 back to ID 2 gives 3; a link to a higher ID gives a negative weight.
		return m_FromNode.getID() - m_ToNode.getID();
	}
	
	public void setTitle(String Text)
	{
		m_Title = Text;
	}
	
	public String getTitle()
	{
		return m_Title;
	}
	
	public Path2D getLinePath2D(Component parent)
	{
		int deltaHeight = DELTA_HEIGHT;
		int weight = this.getWeight();
		Point from = m_FromNode.getTargetPoint(this);
		Point to = m_ToNode.getTargetPoint(this);
		if (from == null || to == null)
			return null;
		//Anchor both ends at the bottom of the parent
		to.y = parent.getHeight() - 3;
		from.y = parent.getHeight() - 3;
		
		Path2D path = new Path2D.Double();
		path.moveTo(from.getX(), from.getY());
		// The path rises to deltaHeight + weight*5 above the anchor, crosses, then drops at to.x;
		// with parent height 200 and weight 2, the anchors sit at y 197 and the crossing at y 122.
		path.lineTo(from.getX(), from.getY() - (deltaHeight + weight*5));
		path.lineTo(to.getX(), from.getY() - (deltaHeight + weight*5));
		path.lineTo(to.getX(), to.getY());
		
		return path;
	}

	public Path2D getArrowPath2D(Component parent)
	{
		int deltaHeight = DELTA_HEIGHT;
		
		int weight = this.getWeight();
		Point from = m_FromNode.getTargetPoint(this);
		Point to = m_ToNode.getTargetPoint(this);
		if (from == null || to == null)
			return null;
		//Anchor both ends at the bottom of the parent
		to.y = parent.getHeight() - 3;
		from.y = parent.getHeight() - 3;
		
		double x = to.getX();
		double y = from.getY() - (deltaHeight + weight*5);
		double xx = to.getX();
		double yy = to.getY();
		double alpha = 6.0; /* arrow width */
		double beta = 1.5; /* normalize arrow expo */
		
		// The vector runs straight down the to-side leg, so vecX is zero. Because ta and th scale
		// by 1/d, the tip always lies 2 px below the leg's end and the base 4 px above it
		// (alpha/beta), with a half-width of 3 px (alpha/2).
		double vecX = xx - x;
		double vecY = yy - y;
		double normX = -vecY;
		double normY = vecX;
		double d = Math.sqrt(vecX*vecX + vecY*vecY);
		double th = alpha / (2*d);
		double ta = alpha / (beta*d);
		
		double baseX = (xx - ta*vecX);
		double baseY = (yy - ta*vecY);
		
		Path2D pArrow = new Path2D.Double();
		pArrow.moveTo(xx+vecX*2.0/d, yy+vecY*2.0/d); /* normalized arrow point */
		pArrow.lineTo(baseX+th*normX, baseY+th*normY); /* normalized arrow right */
		pArrow.lineTo(baseX-th*normX, baseY-th*normY); /* normalized arrow left */
		pArrow.closePath();
		return pArrow;
	}
	
	public void drawTransition(Component parent, Graphics2D g2D)
	{
		// The arc height is DELTA_HEIGHT times the weight, not the height the paths use; weight 2
		// gives a 130 px ellipse whose centre is 5 px above the anchor, and only its upper half (0
		// to 180 degrees) is drawn.
		int deltaHeight = DELTA_HEIGHT * this.getWeight();
		Point from = m_FromNode.getTargetPoint(this);
		Point to = m_ToNode.getTargetPoint(this);
		if (from == null || to == null)
			return;
		//Anchor both ends at the bottom of the parent
		to.y = parent.getHeight() - 3;
		from.y = parent.getHeight() - 3;
		
		g2D.drawArc(to.x,to.y - 5 - deltaHeight/2,from.x-to.x,deltaHeight,0,180);
		g2D.fill(this.getArrowPath2D(parent));
		
		if(!m_Title.isEmpty())
		{
			Font font = g2D.getFont();
			//Font metrics
			FontMetrics metrics = new FontMetrics(font) {};
			//Font string Width in pixels
			Rectangle2D bounds = metrics.getStringBounds(m_Title, null);
			int widthInPixels = (int) bounds.getWidth();
			int heightInPixels = (int) bounds.getHeight();
			//Draw text
			int titleX = to.x + ((from.x-to.x)/2 - widthInPixels/2) + 1;
			int titleY = to.y - 5 - deltaHeight/2 - 5;
			System.out.println("Size of '" + m_Title + "' in pixel: " + widthInPixels + ", " + heightInPixels);
			g2D.drawString(m_Title, titleX , titleY);
		}
	}
}
