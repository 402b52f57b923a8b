/*
 * Splits one hex-encoded packet (marker, byte length, address, data, "0D") into as many HID writes
 * as needed. Each write holds at most packetSize bytes, and the last one is not padded. The first
 * write carries the header, the middle writes carry full slices of data, and only the last write
 * carries the trailing "0D". The device is opened before each write if it is closed.
 */
package legacy.smart.hhr.upfirmware.linear;

import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;

public class UsbHidTaskStrategyMultiFrame implements IUsbHidPacketSizeBehavior {

    /**
     * This is the HID report payload size in bytes; sendUsbHidPacket doubles it to count hex
     * characters.
     */
    private int packetSize = 0;
    /**
     * These are 16 hex characters: 4 for the marker and 4 for the length, which leaves 8 for the
     * address.
     */
    private final int headerLen = 16;
    private final int carriageReturnLen = 2;
    private HidDevice hidDevice = null;

    public UsbHidTaskStrategyMultiFrame(HidDevice hidDevice, int packetSize) {
        this.packetSize = packetSize;
        this.hidDevice = hidDevice;
    }

    @Override
    public void sendUsbHidPacket(String address, String data) {
        // Worked example: a packetSize of 64 gives 128 characters per frame. With 300 data
        // characters, (300+16+2)/128 = 2.48, which rounds up to 3 frames.
        int outPacketSize = (2 * packetSize);
        double dFrameNum = (double) (data.length() + headerLen + carriageReturnLen) / outPacketSize;
        int numFrames = (int) Math.ceil(dFrameNum);

        int len = data.length() / 2;
        String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
        lenS = StringUtils.rightPad(lenS, 4, "0");

        // In the example, frame 0 carries data[0,112), frame 1 carries data[112,240) and frame 2
        // carries data[240,300) plus "0D".
        int firstFrameSize = outPacketSize - headerLen;

        for (int i = 0; i < numFrames; i++) {
            StringBuilder frame = new StringBuilder(outPacketSize);
            if (i == 0) {
                frame.append("456B");
                frame.append(lenS);
                frame.append(address);
                // Data shorter than firstFrameSize characters goes into this frame whole.
                frame.append(data.substring(0, Math.min(firstFrameSize, data.length())));
                if (numFrames == 1) {
                    frame.append("0D");
                }
            } else if (i == numFrames - 1) {
                // Math.min covers the case where the data exactly fills the earlier frames. For
                // example, 112 data characters give 2 frames, and the last of them carries only
                // "0D".
                frame.append(data.substring(Math.min(firstFrameSize + outPacketSize * (i - 1), data.length()), data.length()));
                frame.append("0D");
            } else {
                // A middle frame i starts at firstFrameSize + outPacketSize*(i-1) and holds
                // exactly outPacketSize characters.
                frame.append(data.substring(firstFrameSize + outPacketSize * (i - 1), firstFrameSize + outPacketSize * i));
            }

            if (hidDevice != null) {
                if (!hidDevice.isOpen()) {
                    hidDevice.open();
                }

                byte[] message = SmartUtil.hexStringToByteArray(frame.toString());
                hidDevice.write(message, message.length, (byte) 0x00);
            } else {
                // When hidDevice is null, every frame is built and logged, and none is written.
                Logger.getLogger(UsbHidTaskStrategyMultiFrame.class.getName()).log(Level.SEVERE, "sendUsbHidPacket error - hidDevice = null");
            }
        }
    }
}
