/*
 * Cuts a name to at most 15 characters, prints its encoded byte count, then prints one x for each
 * byte short of 15.
 */
package legacy.smart.test;

public class Test {
	public static void main(String[] args) {
		
		String sapName = "61200001.wav121";
		sapName = sapName.length() > 15 ? sapName.substring(0, 15) : sapName;
		System.out.println(sapName.getBytes().length);
		byte[] sapBytes = sapName.getBytes();
		for(int i=0; i<15 - sapName.getBytes().length ; i++) {
			System.out.print("x");
		}
	}
}
