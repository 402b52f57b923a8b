// Stand-in for the device-discovery library (com.digi.addp), which no registry serves.
package com.digi.addp;

/** A device that answered a discovery: its MAC, IP address and hardware name as plain text. */
public class AddpDevice
{
	private final String mac;
	private final String ip;
	private final String name;

	AddpDevice(String mac, String ip, String name)
	{
		this.mac = mac;
		this.ip = ip;
		this.name = name;
	}

	public String getMAC()
	{
		return mac;
	}

	public String getIPAddress()
	{
		return ip;
	}

	public String getHardwareName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return "MAC: " + mac + "\nIP: " + ip + "\nName: " + name;
	}
}
