/*
 * JNI binding to the native "usbport" library, which the static initializer loads only on Windows.
 * Each constructor call runs initializeNativeSection with the current value of useOneShot, so the
 * flag must be set before an instance is created. Commands go out through parse, which returns the
 * device's reply bytes. The timeout accessors are synchronized on the instance. main opens the
 * device and sends a sequence of commands.
 */
package legacy.smart.hhr.connection.usb;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import legacy.smart.util.Os;

public class USBport {
    public native String[] getDevicesList();

    public native byte[] parse(String cmd);

    public native boolean openDevice(String deviceName);

    public native boolean closeDevice();

    public synchronized native void setTimeout(int timeout);

    public synchronized native int getTimeout();

    public native String getLastError();

    public native byte[] getPendingImage();

    public native byte[] getPendingText();

    public native void initializeNativeSection(boolean oneShot);

    public native byte[] dummy1(String cmd);

    /**
     * Read only when an instance is constructed; changing it later does not affect existing
     * instances.
     */
    public static boolean useOneShot = false;

    static {
        // Any Exception here is printed and class loading continues.
        try {
            if (Os.isOs("windows", null, null, null)) {
                System.loadLibrary("usbport");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public USBport() {
        try {
            if (Os.isOs("windows", null, null, null)) {
                initializeNativeSection(useOneShot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the buffer one byte at a time through a buffered stream, printing a marker on any
     * failure.
     */
    private static void writeBufferToFile(String filename, byte[] buf) {
        try {
            File dest = new File(filename);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest));
            for (int i = 0; i < buf.length; i++) {
                bos.write(buf[i]);
            }
            bos.flush();
            bos.close();
        } catch (Exception ex) {
            System.out.println("----FILE ERROR------------");
        }
    }

    /**
     * Lists devices, opens the bulk device, then sends a disconnect query, an identity query, a
     * read and a write, printing each reply.
     */
    public static void main(String args[]) {
        USBport hw = new USBport();
        String[] devs = hw.getDevicesList();
        for (int i = 0; i < devs.length; i++) System.out.println("devs: " + devs[i]);
        boolean ris = hw.openDevice("DLBulkUsb");
        System.out.println("rsi: "+ris);
        byte[] disconnectBuf = hw.parse("$?@DISC\r");
        System.out.println(new String(disconnectBuf));
        byte[] retBuf = hw.parse("$+$!\r");
        String devID = new String(retBuf);
        System.out.println(devID);

        byte[] read = hw.parse("$?@READDDA \r");
        System.out.println(new String(read));

         System.out.println("start write");
        byte[] write = hw.parse("$+DAA08$-");
        System.out.println(new String(write));
        System.out.println("end write");
    }
}
