/*
 * Holds two console helpers for manual serial tests: send prints a command, writes it with a
 * trailing CR and flushes, and read waits up to 10 s for the reader to be ready before printing
 * one line. main does nothing.
 */
package legacy.smart.hhr.connection.serial;

import java.io.BufferedReader;
import java.io.OutputStream;

public class TestImage
{
    private static void send(OutputStream outputStream, String cmd) throws Exception
    {
		System.out.println("tx: "+cmd);

		cmd += "\r";

		StringBuilder bufOut = new StringBuilder(cmd);
		
		for(int i=0; i<bufOut.length(); i++)
		{
			outputStream.write(bufOut.charAt(i));
		}
		
		outputStream.flush();
    }
    
	private static void read(BufferedReader is) throws Exception
	{
		long startTime = System.currentTimeMillis();

		while(!is.ready())
		{
			long time=System.currentTimeMillis();
			if(time-startTime > 10000)
			{
				System.out.println("rx timeout");
				return;
			}
		}

		String line = is.readLine();

		System.out.println("rx: "+line);
	}
    
	public static void main(String[] args) throws Exception
    {
    }

}
