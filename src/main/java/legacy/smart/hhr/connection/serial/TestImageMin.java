/*
 * Manual test that opens the serial connection, sends one command through sendReceive and one
 * through send, waits five seconds, then prints incoming lines in an endless busy loop; rxFromHost
 * is never used.
 */
package legacy.smart.hhr.connection.serial;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestImageMin
{
	public static void main(String[] args) throws Exception
    {
		HHRSerial connection = HHRSerial.getHHRSerial("RS232:COM6:9600:N:8:1");
		
		connection.setMuseo(true);
		
		final char[] rxFromHost = new char[1024];
		final BufferedReader is = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		
			connection.sendReceive("$+$!");

					
			System.out.println("----- start image -----");

			System.out.println("send image");
			connection.send("x000000000000");
			Thread.sleep(5000);
			
			while(true)
			{
				if(is.ready())
				{
					String line = is.readLine();
					System.out.println(line);
				}
			}
			
	}
}
