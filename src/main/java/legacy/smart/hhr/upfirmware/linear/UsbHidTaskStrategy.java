/*
 * Forwards data frames to the behavior set last; setHidBehavior must be called before sendData.
 */
package legacy.smart.hhr.upfirmware.linear;

public class UsbHidTaskStrategy {
	
	protected IUsbHidPacketSizeBehavior hidBehavior;
	
	public void setHidBehavior(IUsbHidPacketSizeBehavior behavior) {
		this.hidBehavior = behavior;
	}
	
	public void sendData(String address, String data) {
		hidBehavior.sendUsbHidPacket(address, data);
	}
}
