/*
 * Callbacks telling when a USB-HID interface, with its PID, appears or disappears.
 */
package legacy.smart.hhr.upfirmware.linear;

public interface  UsbHidFindEvent{
 public  void hidFound(String pid);
 public  void hidLose();
}
