/*
 * Holds one step of an RGB light pattern: its color, holding time, transition time and loop back
 * to another node, linked both ways to the RoundButton that shows it. Nodes form a doubly linked
 * list through previous and next links, and a node's ID, name, location and width are all read
 * from its button. Static helpers convert between that list and a fixed 100-character hex string.
 * BuildNodesFromString parses 16-character chunks with FromString and hands out buttons along the
 * NextButton chain. BuildStringFromNodes writes each node with ToString and pads with zero nodes.
 * getTargetPoint spreads the endpoints of the transitions that touch this node across its button.
 */
package legacy.smart.swing.rgb;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RGBPatternNode 
{	
	//CONSTANT
	final static int DELTA_WIDTH = 3;
	/**
	 * Status values; BuildNodesFromString marks every node it creates STATUS_INUSED.
	 */
	final static int STATUS_UNUSED = 0;
	final static int STATUS_READY = 1;
	final static int STATUS_INUSED = 2;
	//------------------------ PRIVATE MEMBER ------------------------//
	
	//Defaut:
	//Status = STATUS_UNUSED
	//HoldingTime = 0
	//TransitionTime = 10ms
	//LoopBackNum = 0
	//Color = relative button color
	//back = null
	//previous = null
	//next = null
	
	//structure
	private int m_Status = STATUS_UNUSED;
	//parameters
	private int m_TransitionTime = 10; /* in ms */
	private int m_HoldingTime = 0; /* in ms */
	/**
	 * Zero means no loop; a negative value is what FromString stores for the 0xF repeat nibble,
	 * and RGBPatternTransition titles it as an infinite loop.
	 */
	private int m_LoopbackNum = 0; /* number of transition to come back */
	private Color m_Color; /* color of the pattern */
	//relation
	private RGBPatternNode m_BackNode = null; /* node where the pattern returns when Transition num is reached */
	private RGBPatternNode m_PreviousNode = null;
	private RGBPatternNode m_NextNode = null;
	/**
	 * Transitions drawn to or from this node; its size sets how far getTargetPoint spreads their
	 * endpoints, and addReferenceTransition skips one already present (RGBPatternTransition does
	 * not override equals, so this compares identity).
	 */
	private ArrayList<RGBPatternTransition> m_ReferenceTransitions = new ArrayList<RGBPatternTransition>();
	private RoundButton m_RelativeButton = null;
	
	
	//------------------------ PUBLIC FUNTCTIONS ------------------------//
	public RGBPatternNode(RoundButton aButton)
	{
		m_RelativeButton = aButton;
		if(m_RelativeButton != null)
		{
			// The color starts as the button's background, and BuildNodesFromString then overrides
			// it with setColor.
			m_Color = m_RelativeButton.getBackground();
			// setInfoNode calls back into setRelativeButton, which finds this same button already
			// stored and stops, so the two-way link forms without endless recursion.
			m_RelativeButton.setInfoNode(this);
		}
	}
	public boolean isEnable()
	{
		if (m_RelativeButton != null)
			return m_RelativeButton.isEnabled();
		return false;
	}
	
	public int getID()
	{
		if (m_RelativeButton != null)
			return m_RelativeButton.getID();
		// The ID comes entirely from the button; with no button -1 is returned.
		return -1;
	}
	
	public String getName()
	{
		if (m_RelativeButton == null)
			return "null";
		String name = "Color " + String.valueOf(m_RelativeButton.getID());
		return name;
	}
	
	public Color getColor()
	{
		return m_Color;
	}
	
	public void setColor(Color aColor)
	{
		m_Color = aColor;
	}
	
	public int getStatus()
	{
		return m_Status;
	}
	
	public void setStatus(int aStatus)
	{
		m_Status = aStatus;
	}
	
	public RoundButton getRelativeButton()
	{
		return m_RelativeButton;
	}
	
	public void setRelativeButton(RoundButton aButton)
	{
		// This inequality check is what ends the mutual call with RoundButton.setInfoNode; the
		// previous button is not cleared and still points to this node.
		if (m_RelativeButton != aButton)
		{
			m_RelativeButton = aButton;
			if (m_RelativeButton != null)
				m_RelativeButton.setInfoNode(this);
		}			
	}
	
	public Point getRelativeLocation()
	{
		if(m_RelativeButton != null)
			return m_RelativeButton.getLocation();
		return null;
	}
	
	public void setRelativeLocation(Point aPos)
	{
		if(m_RelativeButton != null)
			m_RelativeButton.setLocation(aPos);
	}
	
	public int getWidth()
	{
		if (m_RelativeButton != null)
			return m_RelativeButton.getWidth();
		return 0;
	}
	
	public RGBPatternNode getBackNode()
	{
		return m_BackNode;
	}
	
	public void setBackNode(RGBPatternNode aNode)
	{
		m_BackNode = aNode;
	}
	
	public RGBPatternNode getPreviousNode()
	{
		return m_PreviousNode;
	}
	
	public void setPreviousNode(RGBPatternNode aNode)
	{
		m_PreviousNode = aNode;
	}
	
	public RGBPatternNode getNextNode()
	{
		return m_NextNode;
	}
	
	public void setNextNode(RGBPatternNode aNode)
	{
		m_NextNode = aNode;
	}
	
	public int getLoopbackNum()
	{
		return m_LoopbackNum;
	}
	
	public void setLoopbackNum(int aNumber)
	{
		m_LoopbackNum = aNumber;
	}
	
	public int getHoldingTime()
	{
		return m_HoldingTime;
	}
	
	public void setHoldingTime(int aMilisecond)
	{
		m_HoldingTime = aMilisecond;
	}
	
	public int getTransitionTime()
	{
		return m_TransitionTime;
	}
	
	public void setTransitionTime(int aMilisecond)
	{
		m_TransitionTime = aMilisecond;
	}
	
	public void clearReferenceTransitions()
	{
		if (m_ReferenceTransitions != null)
			m_ReferenceTransitions.clear();
	}
	
	public void addReferenceTransition(RGBPatternTransition aTransition)
	{
		if (!m_ReferenceTransitions.contains(aTransition))
			m_ReferenceTransitions.add(aTransition);
	}
	
	public void removeReferenceTransition(RGBPatternTransition aTransition)
	{
		if (m_ReferenceTransitions.contains(aTransition))
			m_ReferenceTransitions.remove(aTransition);
	}
	
	/**
	 * Starts at the button's x plus half its width, shifted left by (n-1)*DELTA_WIDTH for n
	 * referenced transitions. For a transition not leaving this node, it adds 2*DELTA_WIDTH for
	 * each referenced transition that leaves this node or has a larger weight. Example: width 60,
	 * three incoming transitions with weights 1, 2, 3 give a start of 30 - 6 = 24, so weight 1
	 * ends at 36, weight 2 at 30 and weight 3 at 24.
	 */
	public Point getTargetPoint(RGBPatternTransition aTransition)
	{
		Point pointTarget = getRelativeLocation();
		pointTarget.x += getWidth()/2 - (m_ReferenceTransitions.size() - 1) * DELTA_WIDTH;
		
		// A transition not in the list gets null, which RGBPatternTransition's drawing methods
		// treat as nothing to draw.
		if (!m_ReferenceTransitions.contains(aTransition))
			return null;
		
		// A transition leaving this node always takes the leftmost slot.
		if (this.equals(aTransition.getFromNode()))
			return pointTarget;
		else
			for(Iterator itp = m_ReferenceTransitions.iterator(); itp.hasNext();)
			{
				RGBPatternTransition itt = (RGBPatternTransition)itp.next();
				if (this.equals(itt.getFromNode()))
					pointTarget.x += 2*DELTA_WIDTH;
				else if (aTransition.getWeight() < itt.getWeight())
					pointTarget.x += 2*DELTA_WIDTH;
			}
		return pointTarget;
	}
	/*************************************************************************************************/
	/************************************ TRANSLATION FUNCTIONS **************************************/
	/*************************************************************************************************/
	private static List<String> SplitStringByLen(String str, int splitLen)
	{
		List<String> result = new ArrayList<String>();
		// A trailing piece shorter than splitLen is dropped, so 96 characters at length 16 give
		// six chunks and 20 characters give one.
		for(int startIndex = 0; startIndex < str.length() && startIndex + splitLen <= str.length(); startIndex += splitLen )
		{
			String chunk = str.substring(startIndex, startIndex +  splitLen);
			result.add(chunk);
		}
		return result;
	}
	
	private static List<String> SplitStringByLenToArray(String str, int splitLen)
	{
		List<String> result = SplitStringByLen(str, splitLen);
        return result;
	}
	
	/**
	 * pos counts from zero at the least significant bit.
	 */
	private static boolean IsBitSet(int val, int pos)
	{
		return (val & (1 << pos)) != 0;
	}
	//String -> RGB_NodeData
	private static RGB_NodeData FromString(String str)
	{
		// The layout, all hex, is transition time (4), holding time (4), B, G and R (2 each), back
		// ID (1) and repeat count (1); characters past the sixteenth are ignored, and a non-hex
		// character makes Integer.parseInt throw NumberFormatException.
		if (str.length() < RGB_NodeConst.NODE_LENGTH_IN_BYTE)
			return null;
		RGB_NodeData result = new RGB_NodeData();
		String T_TimeStr = str.substring(RGB_NodeConst.T_TIME_POS, RGB_NodeConst.T_TIME_POS + RGB_NodeConst.T_TIME_SIZE);
		String H_TimeStr = str.substring(RGB_NodeConst.H_TIME_POS, RGB_NodeConst.H_TIME_POS + RGB_NodeConst.H_TIME_SIZE);
		String R_Str = str.substring(RGB_NodeConst.R_POS, RGB_NodeConst.R_POS + RGB_NodeConst.R_SIZE);
		String G_Str = str.substring(RGB_NodeConst.G_POS, RGB_NodeConst.G_POS + RGB_NodeConst.G_SIZE);
		String B_Str = str.substring(RGB_NodeConst.B_POS, RGB_NodeConst.B_POS + RGB_NodeConst.B_SIZE);
		String NodeToRepeatStr = str.substring(RGB_NodeConst.NODE_TO_REPAT_POS, RGB_NodeConst.NODE_TO_REPAT_POS + RGB_NodeConst.NODE_TO_REPAT_SIZE);
		String NumberOfRepeatStr = str.substring(RGB_NodeConst.NUM_OF_REPEAT_POS, RGB_NodeConst.NUM_OF_REPEAT_POS + RGB_NodeConst.NUM_OF_REPEAT_SIZE);
		result.TransitionTime = Integer.parseInt(T_TimeStr,16);
		result.HoldingTime = Integer.parseInt(H_TimeStr,16);
		
		/* constraint check */
		if(IsBitSet(result.TransitionTime, 14) || IsBitSet(result.TransitionTime, 15))
			return null;
		if(IsBitSet(result.HoldingTime , 14) || IsBitSet(result.HoldingTime, 15))
			return null;
		result.R = Integer.parseInt(R_Str,16);
		result.G = Integer.parseInt(G_Str,16);
		result.B = Integer.parseInt(B_Str,16);
		result.LoopBackID = Integer.parseInt(NodeToRepeatStr,16);
		result.LoopBackNum = Integer.parseInt(NumberOfRepeatStr,16);
		// Example: "000A0000FF000021" gives TransitionTime 10, HoldingTime 0, B 255, G 0, R 0, and
		// back nibble 2 with repeat 1, so LoopBackID becomes 3. A repeat nibble of 0 leaves the ID
		// unchanged.
		if (result.LoopBackNum > 0) /*if not infinite or no loopback */
		{
			result.LoopBackID++; /* stored return id is zero based, node ids start at 1 */
			if (result.LoopBackNum == RGB_NodeConst.FINITE_LOOP_VAL_TO_SET) /* Finite loop */
				result.LoopBackNum = RGB_NodeConst.FINITE_LOOP_VAL;
		}
		return result;
	}
	/***********************************************************************/
	//RGB_NodeData -> String
	private static String ToString(RGB_NodeData node)
	{
		// Writes fields in the same order FromString reads them; a null node yields an empty
		// string, which BuildStringFromNodes treats as failure.
		String outputString = "";
		if (node != null)
		{
			outputString += String.format("%04X", node.TransitionTime);
			outputString += String.format("%04X", node.HoldingTime);
			outputString += String.format("%02X", node.B);
			outputString += String.format("%02X", node.G);
			outputString += String.format("%02X", node.R);
			int NodeToRepeatVal = node.LoopBackID;
			int NumberOfRepeat = node.LoopBackNum;
			// Reverses FromString: -1 goes back to 0xF before the decrement test, so any looping
			// node has its ID made zero-based again; LoopBackID 3 with count 1 writes "21".
			if (NumberOfRepeat == RGB_NodeConst.FINITE_LOOP_VAL)
				NumberOfRepeat = RGB_NodeConst.FINITE_LOOP_VAL_TO_SET;
			if (NumberOfRepeat > 0 && NodeToRepeatVal > 0)
				NodeToRepeatVal--;
			outputString += String.format("%01X", NodeToRepeatVal);
			outputString += String.format("%01X", NumberOfRepeat);
		}
		return outputString;
	}
	//static helper to manage pattern nodes
	public static RGBPatternNode getNodeFromId(RGBPatternNode firstNode, int id)
	{
		// Linear walk along next links comparing button IDs; returns null when firstNode is null
		// or nothing matches.
		RGBPatternNode node = firstNode;
		while (node != null)
		{
			if (node.getID() == id)
				return node;
			node = node.getNextNode();
		}
		return null;
	}
	//static helper to manage pattern nodes
	public static RGBPatternNode BuildNodesFromString(String inputStr, RoundButton firstButton) /* return the first node */
	{
		// The input must be exactly 100 characters; anything else returns null before any button
		// is touched.
		if (inputStr.length() != RGB_PatternConst.DEFAUT_SIZE)
			return null;
		String header = inputStr.substring(RGB_PatternConst.HEADER_START_INDEX, RGB_PatternConst.HEADER_START_INDEX + RGB_PatternConst.HEADER_LENGTH);
		String data = inputStr.substring(RGB_PatternConst.DATA_START_INDEX, RGB_PatternConst.DATA_START_INDEX + RGB_PatternConst.DATA_LENGTH);
		List<String> nodeStr = SplitStringByLenToArray(data, RGB_PatternConst.DATA_CHUNK_LENGTH);
		// The fourth header character, read as a decimal digit, says how many chunks to read. Node
		// ID k reads chunk k-1, and only six chunks exist.
		int NumberOfValidNode = Integer.parseInt(header.substring(3, 4));
		System.out.println(String.format("%01X", NumberOfValidNode));
		
		//Get the first node, and return its ref at the end of the function
		//Get the last node too then, after that we can process the future nodes.
		RGBPatternNode firstNode = null;
		RGBPatternNode currentNode = null;
		RoundButton button = firstButton;
		for (int nodeID = 1; nodeID <= NumberOfValidNode; nodeID++)
		{
			RGB_NodeData nodeData = FromString(nodeStr.get(nodeID - 1));
			// A chunk that fails FromString or has zero transition time is skipped without using a
			// button, so if chunk 2 is invalid the node from chunk 3 gets the second button.
			if (nodeData != null && nodeData.TransitionTime > 0) //Get new valid node
			{
				RGBPatternNode newNode = new RGBPatternNode(button);
				newNode.setHoldingTime(nodeData.HoldingTime);
				newNode.setTransitionTime(nodeData.TransitionTime);
				// Only nodes already linked in this loop are searched, matched by button ID, so a
				// back reference to a node not yet built leaves the back node null.
				newNode.setBackNode(getNodeFromId(firstNode, nodeData.LoopBackID));
				newNode.setLoopbackNum(nodeData.LoopBackNum);
				newNode.setColor(new Color(nodeData.R, nodeData.G, nodeData.B));
				newNode.setStatus(RGBPatternNode.STATUS_INUSED);
				newNode.setPreviousNode(currentNode);
				if (currentNode != null) //in this time the lastnode is the previous node
					currentNode.setNextNode(newNode);
				currentNode = newNode;
				if (firstNode == null)
					firstNode = newNode;
				// Buttons go to nodes in NextButton order; once the chain runs out, later nodes
				// are built with no button.
				if (button != null)
					button = button.NextButton;
			}
		}
		//Hack: to set infoNode to null for buttons not used
		while (button != null)
		{
			button.setInfoNode(null);
			button = button.NextButton;
		}
		return firstNode;
	}
	//static helper to manage pattern nodes
	public static String BuildStringFromNodes(RGBPatternNode firstNode)
	{
		// The header is "89F" plus one hex digit for the node count.
		String headerString = "89F";
		int iNumOfValidNode = 0;
		String outputPattern = "";
		RGBPatternNode curNode = firstNode;
		
		//Get number of valid node
		while (curNode != null)
		{
			iNumOfValidNode++;
			curNode = curNode.getNextNode();
		}
		// Example: two nodes give "89F2", 32 node characters and four padding chunks, so 4 + 6*16
		// = 100 characters, the length BuildNodesFromString requires. With more than NUM_OF_NODE
		// nodes, no padding is added and the string exceeds 100.
		headerString += String.format("%01X", iNumOfValidNode);
		outputPattern += headerString;
		
		//Main loop
		curNode = firstNode;
		while (curNode != null)
		{
			RGB_NodeData nodeData = new RGB_NodeData();
			nodeData.HoldingTime = curNode.getHoldingTime();
			nodeData.TransitionTime = curNode.getTransitionTime();
			// Every node in the list needs a non-null color here.
			nodeData.R = curNode.getColor().getRed();
			nodeData.G = curNode.getColor().getGreen();
			nodeData.B = curNode.getColor().getBlue();
			nodeData.LoopBackNum = curNode.getLoopbackNum();
			// The back node is saved as its button ID, which ToString makes zero-based; no back
			// node writes 0.
			if (curNode.getBackNode() != null)
				nodeData.LoopBackID = curNode.getBackNode().getID();
			else
				nodeData.LoopBackID = 0;
			String nodeDataStr = ToString(nodeData);
			if (! nodeDataStr.isEmpty())
				outputPattern += nodeDataStr;
			else
			{
				return nodeDataStr; //return empty
			}
			curNode = curNode.getNextNode();
		}
		//Padding
		RGB_NodeData defaultNode = new RGB_NodeData();
		defaultNode.HoldingTime = 0;
		defaultNode.LoopBackNum = 0;
		defaultNode.HoldingTime = 0;
		defaultNode.TransitionTime = 0;
		defaultNode.R = 0;
		defaultNode.G = 0;
		defaultNode.B = 0;
		String defaultNodeDataStr = RGBPatternNode.ToString(defaultNode);
		for (int i = iNumOfValidNode; i < RGB_PatternConst.NUM_OF_NODE; i++)
			outputPattern += defaultNodeDataStr;
		return outputPattern;
	}
}
