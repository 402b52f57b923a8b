/*
 * Connects to a fixed host and port with a 200 ms connect timeout, printing "ok" or a stack trace
 * and "not found". Once connected, it loops forever, each second wrapping the input stream in a
 * new reader and printing the reader object without reading from it.
 */
package legacy.smart.hhr.connection.socket;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestSocketClient
{
	public static void main(String args[]) throws Exception
	{
		int timeout = 200;
		try
		{
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress("10.0.3.20", 1959), timeout);
			System.out.println(" ok");
	
			InputStream inputStream = socket.getInputStream();
			socket.getOutputStream();
			while (true)
			{
				BufferedReader sockInput = new BufferedReader(new InputStreamReader(inputStream));
				System.out.println("sockInput: " + sockInput);
				Thread.sleep(1000);
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
			System.out.println(" not found");
		}
	}
}
