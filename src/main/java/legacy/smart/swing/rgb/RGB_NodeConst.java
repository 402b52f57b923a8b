package legacy.smart.swing.rgb;

/**
 * Layout of one 16-character chunk: T 0-3, H 4-7, B 8-9, G 10-11, R 12-13, back node 14, count 15.
 */
class RGB_NodeConst
{
	/* node attributs */
	public static int NODE_LENGTH_IN_BYTE = 16; // 16 characters in Hexa string
	
	public static int T_TIME_POS = 0;
	public static int T_TIME_SIZE = 4; // 2 bytes in hexa
	
	public static int H_TIME_POS = T_TIME_POS + T_TIME_SIZE;
	public static int H_TIME_SIZE = 4; // 2 bytes in hexa
	
	public static int B_POS = H_TIME_POS + H_TIME_SIZE;
	public static int B_SIZE = 2;// 1 byte
	
	public static int G_POS = B_POS + B_SIZE;
	public static int G_SIZE = 2; // 1 byte
	
	public static int R_POS = G_POS + G_SIZE;
	public static int R_SIZE = 2; // 1 byte
	
	public static int NODE_TO_REPAT_POS = R_POS + R_SIZE;
	public static int NODE_TO_REPAT_SIZE = 1; // half byte
	
	public static int NUM_OF_REPEAT_POS = NODE_TO_REPAT_POS + NODE_TO_REPAT_SIZE;
	public static int NUM_OF_REPEAT_SIZE = 1; // half byte
	
	public static int FINITE_LOOP_VAL = -1;
	public static int FINITE_LOOP_VAL_TO_SET = 0xF;
}
