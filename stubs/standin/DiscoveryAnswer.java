/*
 * Stand-in for the discovery answer of an Ethernet scanner: on UDP 127.0.0.1 it answers the
 * datagram "ADDP?" with "ADDP;MAC=<mac>;IP=127.0.0.1;NAME=<name>", the wire format of the
 * discovery library stand-in (stubs/com/digi/addp). The program then looks for the device on the
 * TCP port of its socketDevicePort setting.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

class DiscoveryAnswer {

	private final DatagramSocket socket;

	DiscoveryAnswer(String name, int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		StandInDevice.daemon(() -> {
			byte[] buf = new byte[64];
			while (!socket.isClosed()) {
				DatagramPacket ask = new DatagramPacket(buf, buf.length);
				socket.receive(ask);
				if (!new String(buf, 0, ask.getLength(), StandardCharsets.US_ASCII).equals("ADDP?")) continue;
				byte[] answer = ("ADDP;MAC=00:40:9D:00:00:01;IP=127.0.0.1;NAME=" + name).getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(answer, answer.length, ask.getSocketAddress()));
			}
		});
	}

	void close() {
		socket.close();
	}
}
