/*
 * Runs a TCP listener on a background thread that accepts clients and gives each socket to its own
 * AladdinRemoteSession thread. The static listening flag is shared by start, stop and the accept
 * loop. main prepares the classpath and the device parameters, then starts the listener. It waits
 * up to five seconds for the listener to come up, and shuts everything down when a line is read
 * from standard input.
 */
package legacy.smart.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.util.ARes;
import legacy.smart.util.ClassPathHacker;

public class AladdinMultiServer {
	private static ServerSocket serverSocket = null;
	private static boolean listening = false;

	public static void start() throws IOException {
		// Once the accept loop has set listening, further calls return at once and no second
		// listener is created.
		if (listening) {
			return;
		}
		Thread server = new Thread() {
			public void run() {
				try {
					// The port comes from the ARes key "remotePort", and is 4440 when that key is
					// absent.
					serverSocket = new ServerSocket(ARes.getInt("remotePort",4440));
					System.out.println("start AladdinMultiServer");
					listening = true;
					while (listening) {
						System.out.println("wait client listening... ");
						//...attende la connesrione del client
						Socket socket = serverSocket.accept();
						System.out.println("client requesr:\n" + socket);
						AladdinRemoteSession ars = new AladdinRemoteSession(socket);
						ars.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure ends the loop and clears the flag so start can run again. This
					// includes the exception accept throws when stop closes the socket.
					listening = false;
				}
			}
		};
		server.start();
	}
	public static void stop() {
		listening = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}
	public static void main(String args[]) throws IOException {
		System.out.println("\n----\nAladdin server\n----");
		try {
			ClassPathHacker.addClasspath();
			HHRUsb.USBExist();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ConnectionLine.readParamList();
		start();
		long time = System.currentTimeMillis();
		// Polls every 250 ms until the thread sets listening or 5000 ms pass; it goes on even if
		// the listener never started.
		while (!listening && (System.currentTimeMillis() - time) < 5000) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
		// Any line, or end of input, on standard input is the signal to stop the server and exit.
		stdIn.readLine();
		stop();
    	System.exit(0);
	}
}
