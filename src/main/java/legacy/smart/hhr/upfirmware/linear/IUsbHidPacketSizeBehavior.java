/*
 * Declares one operation sending a USB HID packet from a path.
 */
package legacy.smart.hhr.upfirmware.linear;

public interface IUsbHidPacketSizeBehavior {

	public void sendUsbHidPacket(String path, String HID_DRIVER_VERSION_8MHZ);
}
