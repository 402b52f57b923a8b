// Stand-in for the device-discovery library (com.digi.addp), which no registry serves.
// Wire format (this stand-in's own): the client sends the UDP datagram "ADDP?" to the discovery
// address (system property addp.host, default 127.0.0.1) on port addp.port (default 2362); each
// device answers "ADDP;MAC=<mac>;IP=<ip>;NAME=<name>". Answers are collected for addp.timeout ms.
package com.digi.addp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddpClient
{
	private final Map<String, AddpDevice> devices = new LinkedHashMap<String, AddpDevice>();

	/** Searches and waits for the answers; true when a device answered. */
	public boolean SearchForDevices()
	{
		search(null);
		return !devices.isEmpty();
	}

	/** Searches on a thread of its own, telling the listener of each device found. */
	public void SearchForDevicesAsync(final DeviceFoundListener listener)
	{
		new Thread("addp-search") {
			@Override
			public void run()
			{
				search(listener);
				listener.onSearchComplete();
			}
		}.start();
	}

	public Map<String, AddpDevice> getDevices()
	{
		return devices;
	}

	private void search(DeviceFoundListener listener)
	{
		devices.clear();
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] ask = "ADDP?".getBytes(StandardCharsets.US_ASCII);
			InetAddress to = InetAddress.getByName(System.getProperty("addp.host", "127.0.0.1"));
			socket.send(new DatagramPacket(ask, ask.length, to, Integer.getInteger("addp.port", 2362)));
			long end = System.currentTimeMillis() + Integer.getInteger("addp.timeout", 1500);
			byte[] buf = new byte[512];
			while (System.currentTimeMillis() < end) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					break;
				}
				String[] parts = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).split(";");
				if (parts.length < 4 || !parts[0].equals("ADDP"))
					continue;
				AddpDevice d = new AddpDevice(value(parts[1]), value(parts[2]), value(parts[3]));
				devices.put(d.getMAC(), d);
				if (listener != null)
					listener.onFound(d.getMAC(), d);
			}
		} catch (Exception e) {
			// no answer: no device
		}
	}

	private static String value(String field)
	{
		return field.substring(field.indexOf('=') + 1);
	}
}
