package legacy.smart.swing.rgb;

/**
 * Unpacked form of one chunk. Colour fields each hold 0 to 255 after parsing.
 */
class RGB_NodeData
{
	public int HoldingTime;
	public int TransitionTime;
	public int LoopBackID; /* a Node REF where loop back */
	public int LoopBackNum; /* the number of transition to get to the loopback, -1: infinite; 0:no loop */
	public int R;
	public int G;
	public int B;
}
