/*
 * Answers line-oriented TCP requests from a canned text: main loads a file into the static text,
 * then serves one connection at a time on port 7777. Each received message is looked up with
 * findResponse and the reply is written back with a newline. Connections run one after another on
 * the calling thread, and each socket is closed once handleConnection returns.
 */
package legacy.smart.hhr.connection.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;

public class SimpleServer 
{
	private int serverPort=0;
	private ServerSocket serverSock=null;
	/**
	 * Shared by findResponse calls in handleConnection. Only main assigns it, so it stays null
	 * unless main ran first.
	 */
	private static String text;

    public SimpleServer(int serverPort) 
    {
            this.serverPort=serverPort;

        try 
	  	{
			// If binding fails, the error is printed and serverSock stays null.
			serverSock=new ServerSocket(serverPort);
		} 
	  	catch (IOException e) 
	  	{
			e.printStackTrace(System.err);
		}
    }
	
	public static String readMessage(BufferedReader in) throws Exception
	{
		char[] buffer = new char[1024];
		int bufferLength = 0;
		String text = null;
		StringBuffer textBuffer = null;
		// Read until a carriage return arrives or the stream ends
	    while (bufferLength != -1)
	    {
			bufferLength = in.read(buffer);
			if (bufferLength == -1)
			    continue;
			
			if (textBuffer == null)
			    textBuffer = new StringBuffer(new String(buffer, 0, bufferLength));
			else
			    textBuffer.append(new String(buffer, 0, bufferLength));
			// Stops at the first chunk containing '\r'. Everything read so far, which may hold
			// several lines, is trimmed and returned as one message.
			if (textBuffer.indexOf("\r") != -1)
			    break;
	    }
	    if (textBuffer != null)
	    	text = textBuffer.toString().trim();
	
	    System.out.println("receive message: " + text);
		return text;
	}

    public void  handleConnection(BufferedReader sockInput, PrintWriter sockOutput)
	{
		// Returns after the goodbye message or through an exception. At stream end readMessage returns null, and the
		// length check then throws.
		while (true)
		{		
			byte[] buf = new byte[1024];
			int bytes_read = 0;
			try 
			{
				String inputLine;
				do
				{
					inputLine = readMessage(sockInput);
					
					// Empty messages get no reply.
					if (inputLine.length() > 0)
					{
						System.out.println("server read: " + inputLine);
						String res = findResponse(text, inputLine);
						System.out.println("server write: " + res);
						sockOutput.write(res + "\n");					
						sockOutput.flush();				
					}
				}
				while (!inputLine.equals("Bye."));
				return;
			} 
			catch (Exception e)
			{
				return;
			}
		}
	}

	public void waitForConnections() 
	{
	    Socket sock = null;
	    BufferedReader sockInput = null;
	    PrintWriter sockOutput = null;

	    while (true) 
	    {
	    	try 
	    	{
		    	sock = serverSock.accept();
		    	System.err.println("Have accepted new socket.");
		
		    	sockInput = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		    	sockOutput = new PrintWriter(sock.getOutputStream(), true);
	    	} 
	    	catch (IOException e) 
	    	{
				e.printStackTrace(System.err);
	    	}

	    	handleConnection(sockInput, sockOutput);

	    	try
	    	{
				System.err.println("Closing socket.");
				sock.close();
	    	} 
	    	catch (Exception e) 
	     	{
				System.err.println("Exception while closing socket.");
				e.printStackTrace(System.err);
	    	}
	    	System.err.println("Finished with socket, waiting for next connection.");
	    }
	}
	
	/**
	 * In text, a reply follows the marker "c-<cmd>-c" and ends before "-r". Two characters after
	 * the marker and one more are skipped. For example, "c-X-c\r\n XYZ-r" gives "XYZ". An unknown
	 * command gives "", and a missing "-r" makes the catch return the wrapped marker.
	 */
	public static String findResponse(String text, String cmd)
	{
		cmd = StringUtils.trim(cmd);
		String res = "";
		try
		{
			cmd = "c-" + cmd + "-c";
			int indexStart = text.indexOf(cmd);
			if (indexStart >= 0)
			{
				String t = text.substring(indexStart + cmd.length() + 2);
				int i = t.indexOf("-r");
				res = t.substring(1, i);
			}
		}
		catch (Exception x){res = cmd;}

		return res;
	}
	public static void main(String[] argv) throws Exception 
	{
		text = FileUtil.readFully("c:\\temp\\aladdinA.txt");
		
		String cmd = "$hA";	
		String res = findResponse(text, cmd);
		System.out.println(cmd + ": " + res); 
		
	    int port = 7777;    
	    SimpleServer server = new SimpleServer(port);
	    server.waitForConnections();       
	}
}
