/*
 * Builds one hex-encoded frame from a fixed marker, the data's byte length, the address, the data
 * and a trailing "0D". It then pads the frame with zero bytes to 2057 bytes and writes it to the
 * HID device as a single report, opening the device first if it is closed.
 */
package legacy.smart.hhr.upfirmware.linear;

import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;

public class UsbHidTaskStrategyMonoFrame implements IUsbHidPacketSizeBehavior {

    private HidDevice hidDevice = null;

    public UsbHidTaskStrategyMonoFrame(HidDevice hidDevice) {
        this.hidDevice = hidDevice;
    }

    @Override
    public void sendUsbHidPacket(String address, String data) {
        // The length counts bytes, so data must hold an even number of hex characters; for
        // example, 20 characters give 10.
        int len = data.length() / 2;
        String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
        // Right-padding with "0" fills the length field to four characters; it never shortens a
        // longer result from SmartUtil.bigEndian.
        lenS = StringUtils.rightPad(lenS, 4, "0");

        // The frame is assembled even when hidDevice is null, and in that case it is only logged
        // as an error.
        StringBuilder frame = new StringBuilder(2057);
        frame.append("456B");
        frame.append(lenS);
        frame.append(address);
        frame.append(data);
        frame.append("0D");

        if (hidDevice != null) {
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }

            // pad the frame with zero bytes up to 2057 bytes
            String frameString = frame.toString();
            // The loop bound is read from the unpadded builder, so it stays fixed while
            // frameString grows. For example, a 30-character frame (15 bytes) gets 2042 "00"
            // pairs. A frame already at or over 2057 bytes is written unpadded.
            if ((frame.toString().length() / 2) < 2057) {
                for (int i = 0; i < (2057 - (frame.toString().length() / 2)); i++) {
                    frameString += "00";
                }
            }

            byte[] message = SmartUtil.hexStringToByteArray(frameString);
            // The frame goes out with report ID 0.
            hidDevice.write(message, message.length, (byte) 0x00);
        } else {
            Logger.getLogger(UsbHidTaskStrategyMonoFrame.class.getName()).log(Level.SEVERE, "[sendUsbHidPacket] ERROR: hidDevice = null");
        }
    }
}
