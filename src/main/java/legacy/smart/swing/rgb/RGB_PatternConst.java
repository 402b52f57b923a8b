/*
 * Fixed layout of the pattern string: a 4-character header, then 96 characters split into six
 * 16-character node chunks, 100 in all.
 */
package legacy.smart.swing.rgb;

class RGB_PatternConst 
{
	/* pattern attributs */
	public static int DEFAUT_SIZE = 100;
	public static int START_INDEX = 0;
	public static int HEADER_START_INDEX = START_INDEX;
	public static int HEADER_LENGTH = 4;
	public static int DATA_START_INDEX = HEADER_START_INDEX + HEADER_LENGTH;
	public static int DATA_LENGTH = 96;
	public static int DATA_CHUNK_LENGTH = 16; /* RGB_NodeData string len max */
	public static int NUM_OF_NODE = 6; /* 6 node max */
}
