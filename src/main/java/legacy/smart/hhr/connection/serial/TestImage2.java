/*
 * Manual test that opens a serial connection from a port descriptor and sends a sequence of
 * commands through sendReceive. It then sends one more command with send, waits five seconds and
 * prints every line the connection delivers, forever.
 */
package legacy.smart.hhr.connection.serial;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestImage2
{
	public static void main(String[] args) throws Exception
    {
		HHRSerial connection = HHRSerial.getHHRSerial("RS232:COM6:9600:N:8:1");
		
		connection.setMuseo(true);
		
		// Buffer for the background reader below; that thread is never started, so only the loop
		// at the end reads from is.
		final char[] rxFromHost = new char[1024];
		final BufferedReader is = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		// receive monitor, created but not started
		Thread monitorRx = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while(true)
					{
						if(is.ready())
						{
							int i = is.read(rxFromHost);
							System.out.println("--------------");
							System.out.println("char read: "+i);
							System.out.println("rxFromHost: "+(new String(rxFromHost)));
							System.out.println("--------------");
						}
					}
				}catch(Exception x) { x.printStackTrace(); }
			}
		};

		connection.sendReceive("$+$!");
		connection.sendReceive("$S");
		connection.sendReceive("$hA");
		connection.sendReceive("$s");
		connection.sendReceive("$+$!");

				
		System.out.println("----- start image -----");

		
		System.out.println("send image");
		connection.send("x000000000000");
		Thread.sleep(5000);
		
		// Busy-polls without sleeping and never exits.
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
