/*
 * Stand-in for the answer of an Ethernet scanner to the UDP discovery message "MSGID=Search" the
 * program sends to port 50555 ("DISCOPEN=1;MSGSEQ=1;MSGID=Search;...;ANSWERPORT=505;..."): on
 * UDP 127.0.0.1 it answers "MSGID=Hello;FAMNAME=<name>;MAC=<mac>;IP=127.0.0.1;" to the sender (a
 * local address of this machine) on the ANSWERPORT the message names. The program then looks for
 * the device on TCP 127.0.0.1 at the port of its socketDevicePort setting.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SearchAnswer {

	private final DatagramSocket socket;

	SearchAnswer(String name, int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		StandInDevice.daemon(() -> {
			byte[] buf = new byte[512];
			while (!socket.isClosed()) {
				DatagramPacket ask = new DatagramPacket(buf, buf.length);
				socket.receive(ask);
				String text = new String(buf, 0, ask.getLength(), StandardCharsets.US_ASCII);
				Matcher answerPort = Pattern.compile(";ANSWERPORT=(\\d+);").matcher(text);
				if (!text.contains(";MSGID=Search;") || !answerPort.find()) continue;
				// The MAC and IP in this answer are fixed, whatever machine runs it, while a real
				// scanner reports its own.
				byte[] answer = ("MSGID=Hello;FAMNAME=" + name + ";MAC=00:40:9D:00:00:01;IP=127.0.0.1;").getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(answer, answer.length, ask.getAddress(), Integer.parseInt(answerPort.group(1))));
			}
		});
	}

	void close() {
		socket.close();
	}
}
