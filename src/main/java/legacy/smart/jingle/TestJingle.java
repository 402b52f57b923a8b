/*
 * Talks to a device at 115200 baud. The file store ($JR) and free space ($JF) are read and parsed
 * by JingleProtocol, and AudioFileStore is printed. After $JD06 is sent, both reads and the print
 * are repeated, and a last $JR is read and parsed.
 */
package legacy.smart.jingle;

import legacy.smart.hhr.connection.Connection;

public class TestJingle {
	public static void main(String[] args) throws Exception{
		String connectionLine="RS232:COM3:115200:N:8:1";
		JingleProtocol ad = new JingleProtocol();
		byte[] bb;
		try {
			Connection connection=Connection.get(connectionLine);
			connection.setMuseo(true);
			String tx="$+$!";
			connection.sendReceive(tx);
			connection.send("$JR");
			bb=connection.receiveJ();
			ad.parseFileStore(bb);
			
			connection.send("$JF");
			bb=connection.receiveJ();
			ad.parseFreeSpace(bb);
			
			System.out.println(AudioFileStore.get());
			
			// The reply to $JD06 is read into bb and then overwritten by the next read without
			// being parsed.
			connection.send("$JD06");
			bb=connection.receiveJ();
			
			connection.send("$JR");
			bb=connection.receiveJ();
			ad.parseFileStore(bb);
			
			connection.send("$JF");
			bb=connection.receiveJ();
			ad.parseFreeSpace(bb);

			System.out.println("----------------");
			System.out.println(AudioFileStore.get());
			
			connection.send("$JR");
			bb=connection.receiveJ();
			ad.parseFileStore(bb);
		} catch (Exception x) {
			x.printStackTrace();
		}
	    
	    System.exit(0);
	}
}
