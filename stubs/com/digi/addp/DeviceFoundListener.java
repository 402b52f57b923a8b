// Stand-in for the device-discovery library (com.digi.addp), which no registry serves.
package com.digi.addp;

/** Told of each device a search finds, then of the end of the search. */
public interface DeviceFoundListener
{
	void onFound(String key, AddpDevice device);

	void onSearchComplete();
}
