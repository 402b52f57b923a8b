/*
 * Runs a background thread that pulls images from a scanner connection and hands them to an
 * ImageReadyAction, either as stored images or as live video frames. A two-state machine first
 * scans incoming bytes for a 17-byte "$i" ready message, checks its checksum, replies with the
 * transmit command "30" and then collects the announced number of image bytes before validating
 * and delivering them. Outgoing commands are built from static fields (sensor id, contrast,
 * brightness), so those settings are shared by every instance. When a DeviceFRS is set, the loop
 * only idles and captures go through startFRSCapture on the caller's thread instead. startRead and
 * stopRead toggle the loop flag that run polls.
 */
package legacy.smart.hhr.readimage2D;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortException;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReadImageTaskMuseo extends Thread implements ReadImageTask {

    /**
     * Keyed by the ReadImageTask interface name, so entries land in that logger's category; only
     * startFRSCapture uses it, while everything else prints through logMsg to System.out.
     */
    static Logger log = LogManager.getLogger(ReadImageTask.class.getName());

    /**
     * Chosen from byte 2 of the ready message ('0', '1', '2'), and decides in handleImage whether
     * the image is stored, shown as a video frame, or stored without validation.
     */
    public enum ImageTypes {
        FullResolution,
        Preview,
        Sequence
    };

    /**
     * WaitForNewImage means bytes are fed to the ready-message parser; ReceivingImage means they
     * are image payload. resetState always returns to WaitForNewImage.
     */
    public enum SerialComMachineStates
    {
        WaitForNewImage,
        ReceivingImage,
    };
    
    /**
     * The expected format drives imageValidation; raw and no_check skip the magic-byte test there.
     */
    public enum ImageFormats
    {
        jpg,
        bmp,
        raw,
        jpg2000,
        tiff,
        png,
        no_check
    };
    
    /**
     * Translates the two-character FRS format codes held in IMAGE_FORMAT; these codes differ from
     * the single-digit format byte of the ready message. A code missing from the map yields null.
     */
    public static HashMap<String,ImageFormats> frsFormatCodeToImageFormats = new HashMap<>();
    static {
        frsFormatCodeToImageFormats.put("00", ImageFormats.raw);
        frsFormatCodeToImageFormats.put("01", ImageFormats.bmp);
        frsFormatCodeToImageFormats.put("02", ImageFormats.jpg);
        frsFormatCodeToImageFormats.put("03", ImageFormats.tiff);
        frsFormatCodeToImageFormats.put("04", ImageFormats.png);
        frsFormatCodeToImageFormats.put("05", ImageFormats.no_check);
    }
    /**
     * Prefix of every command built by formatMsg; setDeviceFRS replaces the initial "x0" with
     * "01".
     */
    public static String SENSOR_ID = "x0";
    /**
     * Default "00" maps to raw in frsFormatCodeToImageFormats and is also passed verbatim to
     * deviceFRS.imageCapture.
     */
    public static String IMAGE_FORMAT = "00";
    /**
     * Passed unchanged to deviceFRS.imageCapture, so it stays null unless setImageIllumination is
     * called.
     */
    public static String IMAGE_ILLUMINATION = null;

    /**
     * Metadata passed with each image to imageReadyAction. As a non-static inner class it belongs
     * to one task; sequenceId, imgId and decodedLabel are left alone by Reset, so they carry over
     * from image to image.
     */
    public class ImageInfo
    {
        public ImageTypes type;
        public ImageFormats format;
        public int sequenceId;
        public int imgId;
        public long t;
        public Integer size;
        public int brightness;
        public int contrast;
        public boolean missData;
        public int missDataIdx;
        public String decodedLabel;

        public ImageInfo()
        {
            sequenceId = 0;
            imgId = 0;
            decodedLabel = "";
            Reset();
        }

        /**
         * Called on every complete ready message. Contrast and brightness return to 0 here, but
         * the static hex strings used in commands keep their last values.
         */
        public void Reset()
        {
            type = ImageTypes.FullResolution;
            format = ImageFormats.jpg;
            t = 0;
            size = 0;
            brightness = 0;
            contrast = 0;
            missData = false;
            missDataIdx = -1;
        };
    };

    /**
     * Messages below FINE (FINER, FINEST) are dropped by logMsg; FINE, INFO, WARNING and SEVERE
     * are printed.
     */
    private static final Level IC_LOG_LEVEL = Level.FINE;
    /**
     * Command codes are appended after SENSOR_ID by formatMsg. HOST_CMD_NONE is the starting
     * captureMode, so startCapture() before any mode was chosen returns false.
     */
    public static final String HOST_CMD_NONE = "";
    public static final String HOST_CMD_CAPTURE = "00";
    public static final String HOST_CMD_CAPTURE_WITH_PREVIEW = "07";
    public static final String HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER = "11";
    public static final String HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE = "21";
    public static final String HOST_CMD_CAPTURE_SEQUENCE = "25";
    public static final String HOST_CMD_IMG_TX = "30";
    public static final String HOST_CMD_ABORT_IMAGE_CAPTURE = "40";

    /**
     * Same two characters that handleImgRdyMessage matches byte by byte at indices 0 and 1.
     */
    public static final String IMG_RDY_MSG = "$i";
    public static String IMGE_BMP = "0";
    public static String IMGE_JPG = "1";
    public static String IMGE_JPG2000 = "2";
    public static String IMGE_TIFF = "3";

    public static int IMG_CAPTURE_TOUT = 5000;
    public static int IMG_RQ_TOUT = 2000;
    /**
     * Becomes "1" only when contrast or brightness is non-zero, and is sent right after the
     * command code.
     */
    public static String q = "0";
    /**
     * These four strings are static and written only by setContrastAndBrightness, so a change on
     * one task affects commands sent by all of them.
     */
    private static String contrastHex = "00";
    private static String brightnessDirection = "00";
    private static String contrastDirection = "00";
    private static String brightnessHex = "00";
    private static final boolean SHOW_PACKETS = false;
    private static final boolean SEARCH_IMG_HEADER = false;


    /**
     * Read and changed only by the receiving methods and resetState, all called from the run
     * thread, except that sendMsg with abort also resets it.
     */
    private SerialComMachineStates state = SerialComMachineStates.WaitForNewImage;
    /**
     * Last mode accepted by startCapture. It is resent when the page reports changed parameters,
     * and the decode mode also turns on label collection in handleImgRdyMessage.
     */
    private String captureMode = HOST_CMD_NONE;
    private ImageCapturePage imageCapturePage = null;
    private final Connection connection;
    private final ImageReadyAction imageReadyAction;
    /**
     * run loops while readingImageGo is true and sets readingImageEnd in its finally block;
     * stopRead clears the first and polls the second.
     */
    private boolean readingImageGo = true;
    private boolean readingImageEnd = false;
    private DeviceFRS deviceFRS = null;
    /**
     * Dual-use cursor: its position inside imgRdyMessage while waiting, and the write offset into
     * imgData while receiving. resetState sets it back to 0, which hands the next byte to the
     * ready parser.
     */
    private int packetIndex = 0;
    /**
     * Counts bytes thrown away while hunting for "$i"; each management pass logs and zeroes it.
     */
    private int droppedBytes = 0;
    /**
     * Bytes that followed a finished preview in the same read. The next serialUsbComManagement
     * pass puts them in front of the newly read bytes.
     */
    private byte[] addingPackageToRecheckDataForPreviewCase = null;
    /**
     * Layout as parsed: "$i", type digit, format digit, 8 hex size digits, 4 hex checksum digits
     * and one final byte that is stored but never examined.
     */
    private final byte[] imgRdyMessage = new byte[17];
    private ImageFormats imgFormatExpected = ImageFormats.jpg;
    private ImageFormats imgFormatReceived = ImageFormats.jpg;
    /**
     * Bytes matched so far by handleImageHeader: FF D8 FF for JPEG or "BM" for BMP.
     */
    private final byte[] imgDataHeader = new byte[3];
    private boolean imgHeaderReceived = false;
    private byte[] imgData = null;
    private ImageInfo imgInfo = new ImageInfo();
    /**
     * In decode-capture mode, collects the label text that arrives before "$i" together with the
     * first three header bytes.
     */
    private String imgDataTemp = "";
    private boolean isVideoEnable = false;
    /**
     * Timestamp of the previous preview in milliseconds; -1 means no preview yet, which keeps the
     * interval statistics from updating on the first frame.
     */
    private long imgLastT = -1;
    private long imgRxTmin = Long.MAX_VALUE;
    private long imgRxTmax = 0;
    /**
     * Copied once from the connection in the constructor; run picks the RS232 path or the
     * USB/Ethernet path from them.
     */
    boolean bIsUSBCOM = false;
    boolean bIsRS232 = false;
    boolean bIsEthernet = false;

    /**
     * Fields are assigned before start(), so the new thread sees them. With readingImageGo already
     * true, reading begins immediately; without a page there is no parameter resend and no waiting
     * monitor.
     */
    public ReadImageTaskMuseo(Connection _connection, ImageReadyAction _imageReadyAction)
    {
        this.connection = _connection;
        this.imageReadyAction = _imageReadyAction;
        bIsUSBCOM = connection.isUSBCOM();
        bIsRS232 = connection.isRS232();
        bIsEthernet = connection.isEthernet();

        start();
    }

    /**
     * Same as the other constructor but keeps the page, which enables the contrast/brightness
     * resend, the waiting monitor and stopWaitingImageMonitor on failed validation.
     */
    public ReadImageTaskMuseo(ImageCapturePage _imageCapturePage, Connection _connection,
            ImageReadyAction _imageReadyAction)
    {
        this.imageCapturePage = _imageCapturePage;
        this.connection = _connection;
        this.imageReadyAction = _imageReadyAction;
        bIsUSBCOM = connection.isUSBCOM();
        bIsRS232 = connection.isRS232();
        bIsEthernet = connection.isEthernet();

        start();
    }

    /**
     * A non-null device makes run idle instead of reading, and makes imageValidation expect "MM"
     * at the start of a TIFF. The == test matches when SENSOR_ID still refers to its initial "x0"
     * literal.
     */
    public void setDeviceFRS(DeviceFRS deviceFRS) {
        this.deviceFRS = deviceFRS;
        if (SENSOR_ID == "x0") {
            SENSOR_ID = "01";
        }
    }

    /**
     * Puts the parser back to scanning for a ready message and clears the label. droppedBytes,
     * captureMode and the other ImageInfo fields are left as they are.
     */
    public void resetState() {
        this.state = SerialComMachineStates.WaitForNewImage;
        this.packetIndex = 0;
        this.imgHeaderReceived = false;
        if (this.imgInfo != null) {
                this.imgInfo.decodedLabel = "";
        }
    }

    public void enableVideo(boolean enable) {
        this.isVideoEnable = enable;
    }

    /**
     * Stores the requested values and rebuilds the static command fields; with both at 0 every
     * field returns to its zero default and q is "0".
     */
    public void setContrastAndBrightness(int _contrast, int _brightness)
    {

        this.imgInfo.contrast = _contrast;
        this.imgInfo.brightness = _brightness;

        q = "0";
        brightnessHex = "00";
        contrastHex = "00";
        brightnessDirection = "00";
        contrastDirection = "00";

        if ((imgInfo.contrast != 0) || (imgInfo.brightness != 0))
        {
            q = "1";

            if (imgInfo.contrast < 0)
            {
                imgInfo.contrast = -imgInfo.contrast;
                contrastDirection = "01";
            }
            // Each value is sent as a magnitude in hex plus a separate direction flag. Example:
            // contrast -20 and brightness 5 give contrastHex "14" with contrastDirection "01", and
            // brightnessHex "05" with brightnessDirection "00". leftPad only pads, so a magnitude
            // above 255 yields three digits.
            contrastHex = Integer.toHexString(imgInfo.contrast).toUpperCase();
            contrastHex = StringUtils.leftPad(contrastHex, 2, "0");

            if (imgInfo.brightness < 0)
            {
                imgInfo.brightness = -imgInfo.brightness;
                brightnessDirection = "01";
            }
            brightnessHex = Integer.toHexString(imgInfo.brightness).toUpperCase();
            brightnessHex = StringUtils.leftPad(brightnessHex, 2, "0");
        }

        return;
    }

    public void setSensorID(String sensorID) {
        SENSOR_ID = sensorID;
    }

    public void setImageFormat(String imageFormat) {
        IMAGE_FORMAT = imageFormat;
    }

    public void setImageIllumination(String imageIllumination) {
        IMAGE_ILLUMINATION = imageIllumination;
    }

    /**
     * Command layout is sensor, code, q, brightness hex, contrast hex, brightness direction,
     * contrast direction and a CR. Example: SENSOR_ID "01", code "00" and the values traced above
     * give "0100105140001\r"; with defaults it is "0100000000000\r".
     */
    private static String formatMsg(String captureMode)
    {

        String msg = SENSOR_ID + captureMode;
        msg += q + brightnessHex + contrastHex + brightnessDirection + contrastDirection + "\r";

        return msg;
    }

    private static void logMsg(Level level, String msg) {
        if (level.intValue() < IC_LOG_LEVEL.intValue()) return;
        System.out.println(LocalDateTime.now().toString() + " - IC - " + msg);
    }

    private static void logException(Exception e) {
        logMsg(Level.WARNING, "Exception: " + e.toString());
        e.printStackTrace(System.out);
    }

    /**
     * With force, dumps each byte as a signed decimal, 32 per row; without it, only reads shorter
     * than 128 bytes are reported.
     */
    private static void logPackets(byte[] b, boolean force) {
        if (force) {
            logMsg(Level.INFO, "Rx bytes length = " + b.length);
            for (int i = 0; i < b.length; i++) {
                if ((i % 32) == 0) System.out.print("\n\t");
                System.out.print(b[i] + "\t");
            }
            System.out.print("\n");
        } else if (b.length < 128) {
            logMsg(Level.WARNING, "Rx bytes length = " + b.length + " (<128B)");
        }
    }

    // Return true once a complete IMG_RDY message with a valid CRC is received
    private boolean handleImgRdyMessage(byte b, byte[] bytesReceived) {

        boolean ret = false;

        // The byte is stored before the index moves, so a rejected byte merely occupies a slot
        // that the next attempt overwrites. The index never reaches 17 here, because reaching 17
        // resets it to 0 below.
        imgRdyMessage[packetIndex] = b;

        // While the index is still 0, every byte before "$" also lands here, so the buffer holds
        // the preceding label text plus "$i" and the type digit.
        if (this.captureMode.contentEquals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE) &&
            packetIndex < 3) {
            byte[] byteLabel = { b };
            imgDataTemp = imgDataTemp + new String(byteLabel);
        }

        // Index 0 waits for '$', index 1 needs 'i' and index 2 a type digit '0' to '2'. A '$' at
        // index 1 or 2 restarts at index 1, so "$$i" still synchronises. Bytes from index 3 on are
        // accepted unchecked and are validated only by the checksum.
        switch (packetIndex) {

            case 0:
                if (b == '$') packetIndex++;
                else droppedBytes++;
                break;

            case 1:
                switch (b) {
                    case '$': packetIndex = 1; droppedBytes++; break;
                    case 'i': packetIndex++; break;
                    default: packetIndex = 0; droppedBytes+=2; break;
                }
                break;

            case 2:
                switch (b) {
                    case '$': packetIndex = 1; droppedBytes+=2; break;
                    case '0':
                    case '1':
                    case '2': packetIndex++; break;
                    default: packetIndex = 0; droppedBytes+=3; break;
                }
                break;

            default:
                packetIndex++;
                break;

        }

            // Runs once per message, when the type digit has just been accepted. It drops the
            // trailing "$i" and digit and then one CR. Example: "ABC\r$i0" becomes "ABC". The
            // label is set, or appended unless already contained.
            if (captureMode.contentEquals(HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE) && packetIndex == 3 && this.imgInfo != null) {
                String partDecodedLabel = imgDataTemp.substring(0, imgDataTemp.length()-3);
                imgDataTemp = "";
                if (partDecodedLabel.substring(partDecodedLabel.length() - 1).equals("\r")) {
                    partDecodedLabel = partDecodedLabel.substring(0, partDecodedLabel.length() - 1);
                }
                if (this.imgInfo.decodedLabel.equals("")) this.imgInfo.decodedLabel = partDecodedLabel;
                else if (!partDecodedLabel.contains(this.imgInfo.decodedLabel))
                    this.imgInfo.decodedLabel = this.imgInfo.decodedLabel + partDecodedLabel;

                logMsg(Level.INFO, "Image Capture on Decode. Label read = " + partDecodedLabel);
            }

            if (packetIndex == 17) { // IMG_RDY message received

                packetIndex = 0;
                imgInfo.Reset();

                // Ready-message format digits: '0' bmp, '1' jpg, '2' jpg2000, '3' tiff, '4' raw.
                switch (imgRdyMessage[3]) {
                    case '0': imgFormatExpected = ImageFormats.bmp; break;
                    case '1': imgFormatExpected = ImageFormats.jpg; break;
                    case '2': imgFormatExpected = ImageFormats.jpg2000; break;
                    case '3': imgFormatExpected = ImageFormats.tiff; break;
                    case '4': imgFormatExpected = ImageFormats.raw; break;
                    default:
                        logMsg(Level.WARNING, "WARN: Packet not well formatted (unexpected format: " + imgRdyMessage[3] + ")");
                        logPackets(imgRdyMessage, true);
                        imgFormatExpected = ImageFormats.jpg; // unknown format codes fall back to jpg
                }
                this.imgInfo.format = imgFormatExpected;
                this.imgInfo.type = ImageTypes.FullResolution;
                // Type '2' forces raw regardless of the format digit. For an unknown type, false
                // is returned with the index already 0, so scanning resumes with the next byte.
                switch (imgRdyMessage[2]) {
                    case '0': imgInfo.type = ImageTypes.FullResolution; break;
                    case '1': imgInfo.type = ImageTypes.Preview; break;
                    case '2':
                        imgInfo.type = ImageTypes.Sequence;
                        imgFormatExpected = ImageFormats.raw;
                        imgInfo.format = imgFormatExpected;
                        break;
                    default:
                        logMsg(Level.WARNING, "WARN: Packet not well formatted (unexpected type: " + imgRdyMessage[2] + ")");
                        logPackets(imgRdyMessage, true);
                        return false;
                }

                // Eight hex ASCII digits give the payload length. Example: "0000700A" decodes to
                // 28682 bytes. Non-hex text, or a value above Integer.MAX_VALUE, makes
                // Integer.decode throw, which the caller's catch turns into resetState.
                byte[] pictureLength = new byte[8];
                for (int j=0; j<pictureLength.length; j++) pictureLength[j] = imgRdyMessage[4+j];
                String imageSize = new String(pictureLength);
                this.imgInfo.size = Integer.decode("0x" + imageSize);

                logMsg(Level.INFO, "Received RDY message (size:" + imgInfo.size + "B"
                                    + ", dropped:" + droppedBytes + "B"
                                    + ", format:" + imgInfo.format.name()
                                    + ", type:" + imgInfo.type.name() + ")");

                // The waiting monitor appears for bmp images, for devices whose id name contains
                // both "BASE" and "CHARGER", or for any connection that is not USB COM.
                if (imageCapturePage != null) {
                    Device device = null;
                    DeviceId deviceId = null;
                    DeviceManager deviceManager = imageCapturePage.getDeviceManager();
                    if (deviceManager != null) {
                        device = deviceManager.getDevice();
                        deviceId = device.getDeviceId();
                    }
                    if (this.imgInfo.format.name().equals("bmp")) {
                        imageCapturePage.showWaitingImageMonitor();
                    }
                    else if (deviceId != null && deviceId.getName().contains("BASE") && deviceId.getName().contains("CHARGER")){
                        imageCapturePage.showWaitingImageMonitor();
                    }
                    else if (connection != null && connection.isUSBCOM() == false) {
                        imageCapturePage.showWaitingImageMonitor();	
                    }
                }

                //CRC calculation ver. 1
                int crcCalculated_vers1=312;
                // Two byte sums are computed over ASCII bytes, and a match with either one is
                // accepted. Example: for "$i010000700A0331", bytes 2 to 11 sum to 505, so version
                // 1 gives 312 + 505 = 817 = 0x331, matching the "0331" digits that follow.
                for(int i = 2; i<12;i++) crcCalculated_vers1 += imgRdyMessage[i];
                //CRC calculation ver. 2
                int crcCalculated_vers2=0;
                for(int i = 0; i<12;i++) crcCalculated_vers2 += imgRdyMessage[i];

                byte[] crcAscii = new byte[4];
                crcAscii[0] = imgRdyMessage[12];
                crcAscii[1] = imgRdyMessage[13];
                crcAscii[2] = imgRdyMessage[14];
                crcAscii[3] = imgRdyMessage[15];
                String crcReadedHex = new String(crcAscii);
                Integer crcReadedHexInt = Integer.decode("0x" + crcReadedHex);

                logMsg(Level.FINE, "\tcrcReadedHexInt.intValue() = " + crcReadedHexInt +
                                     "; crcCalculated_vers1 = " + crcCalculated_vers1 +
                                     "; crcReadedHexInt.intValue() = " + crcReadedHexInt +
                                     "; crcCalculated_vers2 = " + crcCalculated_vers2
                                     );

                ret = crcReadedHexInt.intValue()==crcCalculated_vers1 || crcReadedHexInt.intValue()==crcCalculated_vers2;
            }

            return ret;
    }

    /**
     * Reads until a read comes back null or empty, so bytes still queued after an abort are not
     * parsed as the next ready message.
     */
    private void flushUsbCom() {
            try {
                byte[] bytesReceived;
                do {
                    bytesReceived = ((SerialPort)connection.getConnection()).readBytes();
                } while (bytesReceived != null && bytesReceived.length != 0);
            } catch (SerialPortException e) {
                logException(e);
            }
    }

    /**
     * Ethernet counterpart of flushUsbCom, draining through receiveImage until nothing more
     * arrives; any failure is only logged.
     */
    private void flushEthernet() {
        try {
            byte[] bytesReceived;
            do {
                bytesReceived = ((HHRSocket)connection).receiveImage();
            } while (bytesReceived != null && bytesReceived.length != 0);
        } catch (Exception e) {
            logException(e);
        }
    }


    /**
     * One pass of the RS232 state machine, called repeatedly by run. While waiting it parses bytes
     * for the ready message and requests transmission. When receiving, it fetches the whole image
     * in one blocking call and then returns to waiting, unlike the USB path, which collects bytes
     * over many passes.
     */
    private void serialRS232Management() {

        try {

            switch (this.state) {

                case WaitForNewImage:

                    // Send captureMode if Contrast and/or Brightness parameters are changed
                    if ((!this.isVideoEnable) &&
                        (this.imageCapturePage != null) &&
                        (this.imageCapturePage.changedImageCapturesParameters == true) &&
                        (this.state == SerialComMachineStates.WaitForNewImage) &&
                        (this.packetIndex == 0) &&
                        !this.captureMode.equals(HOST_CMD_CAPTURE))
                    {
                        logMsg(Level.INFO, "Resending captureMode after Brightness or Contrast parameter is changed");
                        this.imageCapturePage.changedImageCapturesParameters = false;
                        sendMsg(captureMode);
                    }

                    byte[] bytesReceived = this.connection.receive();

                    // Empty reads pause 200 ms on this path, which keeps the run loop from
                    // spinning.
                    if ((bytesReceived == null) || (bytesReceived.length == 0)) {
                        Thread.sleep(200);
                        return;
                    }

                    logMsg(Level.FINE, "STEP 1: WaitForNewImage (RS232)");
                    logPackets(bytesReceived, false);

                    for (int i = 0; i < bytesReceived.length; i++) {

                        if (handleImgRdyMessage(bytesReceived[i], bytesReceived)) {

                            this.state = SerialComMachineStates.ReceivingImage;

                            logMsg(Level.INFO, "STEP 1: send HOST_CMD_IMG_TX");
                            sendMsg(HOST_CMD_IMG_TX);

                            if (droppedBytes > 0) {
                                logMsg(Level.FINE, "Dropped " + droppedBytes + " bytes (rx image ready)");
                                droppedBytes = 0;
                            }
                        }
                    }

                    break;

                case ReceivingImage:
                    logMsg(Level.FINE, "STEP 2: ReceivingImage (RS232)");

                    // Console monitor that never reports a stop, so receiveXM1K2 runs until it
                    // finishes or throws.
                    ProgressMonitorInterface tmpProgressMonitorInterface = new ProgressMonitorInterface() {

                        @Override
                        public void setCurrent(String status, int current) {
                        }

                        @Override
                        public void setCurrent(String status) {
                        }

                        @Override
                        public boolean isStopped() {
                            return false;
                        }

                        @Override
                        public boolean isConsole() {
                            return true;
                        }
                    };

                    imgData = getImageRS232(tmpProgressMonitorInterface);
                    if (imgData != null && imgData.length > 0){
                        handleImage();
                    }

                    resetState();
                    break;

                default:
                    throw new Exception("Can not capture image in wrong state!");
            }

        }
        catch (Exception ex) {

            logException(ex);

            enableVideo(false);

            if (this.state == SerialComMachineStates.ReceivingImage) {
                this.imageReadyAction.errorHandling("Error in reading image from device. Please refer to log file for more detail.");
            }

            resetState();

        }

        if (droppedBytes > 0) {
            logMsg(Level.WARNING, "Dropped " + droppedBytes + " bytes");
            droppedBytes = 0;
        }

        return;
    }

    /**
     * One pass for USB COM and Ethernet connections. Bytes are handled one at a time, so a single
     * read may finish a ready message and carry the first image bytes, and an image may span many
     * passes.
     */
    private void serialUsbComManagement() {

        try {

            // Send captureMode if Contrast and/or Brightness parameters are changed
            if ((!this.isVideoEnable) &&
                    (this.imageCapturePage != null) &&
                    (this.imageCapturePage.changedImageCapturesParameters == true) &&
                    (this.state == SerialComMachineStates.WaitForNewImage) &&
                    (this.packetIndex == 0) &&
                    !this.captureMode.equals(HOST_CMD_CAPTURE))
            {
                logMsg(Level.INFO, "Resending captureMode after Brightness or Contrast parameter is changed");
                this.imageCapturePage.changedImageCapturesParameters = false;
                sendMsg(captureMode);
            }

            byte[] bytesReceived = null;
            // Ethernet reads differ by state: plain receive while waiting and a dedicated image
            // receive while collecting payload.
            if (bIsEthernet) {
                switch (this.state) {
                    case WaitForNewImage:
                        bytesReceived = ((HHRSocket)this.connection).receive();
                        break;
                    case ReceivingImage:
                        bytesReceived = ((HHRSocket)this.connection).receiveImageEthernetBox();
                        break;
                    default:
                        break;
                }
            } else {
                bytesReceived = ((SerialPort)this.connection.getConnection()).readBytes();
            }

            // Read second part of preview images if previous cycle sent only part of it
            if (this.addingPackageToRecheckDataForPreviewCase != null && this.imgInfo.type == ImageTypes.Preview) {
                // The prepend happens only while the last image type is still Preview; resetState
                // leaves the type unchanged, so a saved tail meets the next read.
                bytesReceived = ArrayUtils.addAll(this.addingPackageToRecheckDataForPreviewCase, bytesReceived);
                this.addingPackageToRecheckDataForPreviewCase = null;
            }

            if ((bytesReceived == null) || (bytesReceived.length == 0)) {

                // No pause on an empty read here; the next pass starts at once from run.
                return;

            }

            logPackets(bytesReceived, false);

            for (int i = 0; i < bytesReceived.length; i++) {

                switch (this.state) {

                    case WaitForNewImage:

                        logMsg(Level.FINE, "STEP 1: WaitForNewImage (USB)");

                        if (handleImgRdyMessage(bytesReceived[i], bytesReceived)) {

                            this.state = SerialComMachineStates.ReceivingImage;
                            this.imgHeaderReceived = false;
                            // The buffer starts at the smaller of the announced size and the
                            // current read length and grows later. Example: size 28682 with a
                            // 64-byte read starts it at 64 bytes.
                            imgData = new byte[Math.min(this.imgInfo.size, bytesReceived.length)];
                            logMsg(Level.FINE, "STEP 1: send HOST_CMD_IMG_TX");
                            sendMsg(HOST_CMD_IMG_TX);

                            if (droppedBytes > 0) {
                                logMsg(Level.FINE, "Dropped " + droppedBytes + " bytes (rx image ready)");
                                droppedBytes = 0;
                            }
                        }

                        break;

                    case ReceivingImage:

                        if (!this.imgHeaderReceived) {
                        }

                        // Growth doubles the buffer without passing the announced size. Example:
                        // length 64, index 64, size 28682 gives max(128, 65) = 128 bytes.
                        if (this.packetIndex >= imgData.length && this.packetIndex < imgInfo.size) {
                            int newLength = (int) Math.min((long) imgInfo.size,
                                    Math.max(2L * imgData.length, (long) this.packetIndex + 1));
                            imgData = Arrays.copyOf(imgData, newLength);
                        }
                        imgData[this.packetIndex] = bytesReceived[i];
                        packetIndex++;

                        if (packetIndex >= imgInfo.size) {

                            // The received format is logged as no_check; validation itself still
                            // uses imgFormatExpected.
                            imgFormatReceived = ImageFormats.no_check;

                            handleImage();

                            // Zeroing packetIndex here means any bytes left in this read go to the
                            // ready parser, unless a preview tail is set aside just below.
                            resetState();

                            if (droppedBytes > 0) {
                                logMsg(Level.FINE, "Dropped " + droppedBytes + " bytes (rx image)");
                                droppedBytes = 0;
                            }

                            // if server is sending preview images and there are other bytes to process,
                            // copy them and save to process them in the next cycles by adding them
                            // with the new byte array received

                            if ( (i+1 < bytesReceived.length) ) {

                                // A preview's trailing bytes are saved once, and a pending tail is
                                // not overwritten. They are prepended to the next read, and the
                                // loop stops here so they are gone over only once.
                                if ( (this.imgInfo.type == ImageTypes.Preview) ) {

                                    if ( this.addingPackageToRecheckDataForPreviewCase == null) {
                                        this.addingPackageToRecheckDataForPreviewCase = Arrays.copyOfRange(bytesReceived, i+1, bytesReceived.length);
                                        // Setting i to the read length ends the byte loop; if a
                                        // tail was already pending, the remaining bytes are
                                        // instead scanned in place.
                                        i = bytesReceived.length;
                                    }

                                }

                            }

                        }

                        break;
                }
            }
            if (this.state == SerialComMachineStates.WaitForNewImage && packetIndex > 0) {
                logMsg(Level.FINE, "state: WaitForNewImage - Rx " + bytesReceived.length + "B (" + packetIndex + "/17)");
            }
            if (this.state == SerialComMachineStates.ReceivingImage && packetIndex > 0) {
                logMsg(Level.FINE, "state: ReceivingImage  - Rx " + bytesReceived.length + "B (" + packetIndex + "/" + this.imgInfo.size + ")");
            }

        }
        catch (Exception ex) {
            // Any failure during a pass, including a malformed size or checksum, drops the partial
            // message or image and waits 200 ms. An interrupt is recorded again on the thread
            // rather than swallowed.
            logException(ex);
            resetState();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        if (droppedBytes > 0) {
            logMsg(Level.WARNING, "Dropped " + droppedBytes + " bytes");
            droppedBytes = 0;
        }

        return;
    }

    /**
     * Scans bytes for a JPEG (FF D8 FF) or BMP ("BM") signature and records the detected format,
     * returning true when one is found. For raw, tiff and jpg2000 it accepts immediately, because
     * no signature is searched for those.
     */
    private boolean handleImageHeader(byte b) {
        boolean found = false;

        if ((this.imgFormatExpected == ImageFormats.raw) ||
            (this.imgFormatExpected == ImageFormats.tiff) ||
            (this.imgFormatExpected == ImageFormats.jpg2000)){
            this.imgFormatReceived = this.imgFormatExpected;
            return true;
        }

        switch (packetIndex) {

            case 0:
                // The first header byte is counted as dropped even when it matches, which inflates
                // the logged dropped count by one.
                if ((b == (byte)0xFF) || (b == 'B')) {
                    imgDataHeader[0] = b;
                    packetIndex++;
                }
                droppedBytes++;
                break;

            case 1:
                if (imgDataHeader[0] == (byte)0xFF &&
                    b == (byte)0xd8) {
                    imgDataHeader[1] = b;
                    packetIndex++;
                    droppedBytes++;
                }
                else if (imgDataHeader[0] == 'B' && b == 'M') {
                    found = true;
                    imgDataHeader[1] = 'M';
                    imgDataHeader[2] = 0;
                    imgFormatReceived = ImageFormats.bmp;
                    packetIndex++;
                    logMsg(Level.INFO, "Received BMP header (dropped " + droppedBytes + " bytes)");
                    if (imgFormatExpected != imgFormatReceived) logMsg(Level.SEVERE, "WARN: Expected " + imgFormatExpected.name() + " header");
                }
                else {
                    packetIndex = 0;
                    droppedBytes++;
                }
                break;

            case 2:
                if (imgDataHeader[0] == (byte)0xFF &&
                    imgDataHeader[1] == (byte)0xd8 &&
                    b == (byte)0xFF) {
                    found = true;
                    imgDataHeader[2] = (byte)0xFF;
                    imgFormatReceived = ImageFormats.jpg;
                    packetIndex++;
                    logMsg(Level.INFO, "Received JPG header (dropped " + droppedBytes + " bytes)");
                    if (imgFormatExpected != imgFormatReceived) logMsg(Level.SEVERE, "WARN: Expected " + imgFormatExpected.name() + " header");
                }
                else {
                    packetIndex = 0;
                    droppedBytes++;
                    droppedBytes++;
                }
                break;

        }

        return found;
    }

    /**
     * Delivers a completed image by type and always returns true. Full-resolution images are
     * stored only if valid. Previews are decoded and shown as video frames. Sequence images are
     * stored without validation. Every type advances imgId.
     */
    private boolean handleImage() throws Exception {

        long imgT;
        InputStream input;
        Image imageToShow;

        switch (this.imgInfo.type) {

            case FullResolution:

                logMsg(Level.INFO, "Full Resolution Image receiving completed (id = " + this.imgInfo.imgId + ", size = " + this.imgData.length + ", type = " + imgFormatReceived.toString() + ", expectedType = " + imgFormatExpected.toString() + ")");
                if (imageValidation()) {
                    this.imageReadyAction.addImage(imgData, this.imgInfo);
                } else if (this.imageCapturePage != null) {
                    this.imageCapturePage.stopWaitingImageMonitor();
                }

                // A full-resolution image ends video mode by sending abort, and sendMsg then
                // resets the parser and flushes pending bytes.
                if (this.isVideoEnable) {
                    this.isVideoEnable = false;
                    logMsg(Level.INFO, "Abort (handleImage)");
                    sendMsg(HOST_CMD_ABORT_IMAGE_CAPTURE);
                }

                break;

            case Preview:

                imgT = Calendar.getInstance().getTimeInMillis();
                // Interval statistics start with the second preview. Example: previews at 1000,
                // 1250 and 1400 ms give tMin 150 and tMax 250.
                if (this.imgLastT > 0 && (imgT - this.imgLastT < this.imgRxTmin)) this.imgRxTmin = imgT - this.imgLastT;
                if (this.imgLastT > 0 && (imgT - this.imgLastT > this.imgRxTmax)) this.imgRxTmax = imgT - this.imgLastT;
                logMsg(Level.INFO, "Preview Image receiving completed "
                                + "(id = " + this.imgInfo.imgId
                                + ", size = " + this.imgData.length
                                + ", type = " + imgFormatReceived.toString()
                                + ", t = " + (imgT - this.imgLastT)
                                + ", tMin = " + this.imgRxTmin
                                + ", tMax = " + this.imgRxTmax
                                + ")");
                this.imgLastT = imgT;

                if (imageValidation()) {
                    input = new ByteArrayInputStream(imgData);
                    // ImageIO.read returns null when no installed reader recognises the bytes, so
                    // updateVideoImage may receive null.
                    imageToShow = ImageIO.read(input);
                    this.imageReadyAction.updateVideoImage(imageToShow);
                } else if (this.imageCapturePage != null) {
                    this.imageCapturePage.stopWaitingImageMonitor();
                }

                if (this.isVideoEnable) {

                    // During video the new settings go out right after a frame, because the
                    // waiting-state resend in the management methods is skipped while video is
                    // enabled.
                    if ((this.imageCapturePage != null) &&
                        (this.imageCapturePage.changedImageCapturesParameters == true)) {
                        logMsg(Level.INFO, "Resending captureMode after Brightness or Contrast parameter is changed");
                        this.imageCapturePage.changedImageCapturesParameters = false;
                        sendMsg(captureMode);
                    }

                }

                break;
            case Sequence:
                logMsg(Level.INFO, "Sequence Image receiving completed (id = " + this.imgInfo.imgId + ", size = " + this.imgData.length + ", type = " + imgFormatReceived.toString() + ", expectedType = " + imgFormatExpected.toString() + ")");
                this.imageReadyAction.addImage(imgData, this.imgInfo);
                break;
            default:
                break;
        }

        // Wraps after 999999999 back to 0.
        this.imgInfo.imgId = (this.imgInfo.imgId + 1)%1000000000;

        return true;
    }

    private boolean imageValidation() {

        boolean isImageValid = false;

        // imgData must hold at least two bytes. JPEG must start FF D8, BMP "BM", PNG 0x89 'P'.
        // TIFF must be "MM" (big-endian) with an FRS device and "II" (little-endian) otherwise.
        // raw and no_check always pass, while jpg2000 falls to the default and fails.
        switch (this.imgFormatExpected) {
            case jpg:
                isImageValid = (imgData[0] == (byte)0xff) && (imgData[1] == (byte)0xd8);
                break;
            case bmp:
                isImageValid = (imgData[0] == 'B') && (imgData[1] == 'M');
                break;
            case raw:
            case no_check:
                isImageValid = true;
                break;
            case tiff:
                if (deviceFRS != null) {
                    isImageValid = (imgData[0] == (byte)0x4D) && (imgData[1] == (byte)0x4D);
                } else {
                    isImageValid = (imgData[0] == (byte)0x49) && (imgData[1] == (byte)0x49);
                }
                break;
            case png:
                isImageValid = (imgData[0] == (byte)137) && (imgData[1] == (byte)80);
                break;
            default:
                ;
        }
        // This log line reads the first two bytes for every format, raw and no_check included.
        logMsg(Level.INFO, "VALID_IMAGE = " + isImageValid + ", imgData[0] = " + imgData[0] + ", imgData[1] = " + imgData[1]);

        return isImageValid;
    }

    /**
     * Each iteration does one management pass. With a DeviceFRS set it only sleeps, since FRS
     * captures run through startFRSCapture. USB COM or Ethernet take serialUsbComManagement;
     * otherwise only RS232 takes the RS232 path. Exceptions are printed and the loop continues;
     * readingImageEnd is set however the loop ends.
     */
    @Override
    public void run() {

        try {
            while (this.readingImageGo) {
            
                try {
                
                    if (this.deviceFRS == null) {
                        if (!bIsUSBCOM && !bIsEthernet) {
                            if (bIsRS232) serialRS232Management();
                        }
                        else serialUsbComManagement();
                    } else {
                        Thread.sleep(200);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }

            }
        } finally {
            this.readingImageEnd = true;
            System.out.println(Calendar.getInstance().getTime() + " - Closing serial receiving thread for Image Capture. readingImageEnd = " + this.readingImageEnd);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            logException(ex);
        }
    }

    /**
     * Sends the string exactly as given, without the formatMsg framing used by sendMsg. Failures
     * are logged and not rethrown.
     */
    @Override
    public void sendCommand(String cmd) {
        try {
            this.connection.send(cmd);
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * The monitor is not used; the whole image comes from one connection.receiveImage call.
     */
    public byte[] getImageUSB_COM(ProgressMonitorInterface monitor) throws Exception {
        System.out.println("image read by connection.receiveImage()");
        byte[] image = this.connection.receiveImage();
        System.out.println("image read: " + image.length);
        return image;
    }

    /**
     * The connection must be an HHRSerial, otherwise the cast throws ClassCastException.
     */
    public byte[] getImageRS232(ProgressMonitorInterface monitor) throws Exception {
        HHRSerial serial = (HHRSerial)this.connection;
        byte[] image = serial.receiveXM1K2(monitor);
        return image;
    }

    /**
     * Repeats the last accepted mode; before any mode was accepted captureMode is empty and false
     * is returned.
     */
    public boolean startCapture() throws Exception {

        return this.startCapture(captureMode);
    }

    /**
     * Only the five capture codes are accepted and sent. Abort, transmit or unknown codes return
     * false without sending anything.
     */
    public boolean startCapture(String mode) throws Exception {

        switch (mode) {
            case HOST_CMD_CAPTURE:
            case HOST_CMD_CAPTURE_WITH_PREVIEW:
            case HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER:
            case HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE:
            case HOST_CMD_CAPTURE_SEQUENCE:
                this.captureMode = mode;
                logMsg(Level.INFO, "Start IC with mode " + captureMode);
                sendMsg(this.captureMode);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Runs synchronously on the caller's thread with a modal progress monitor, and the dialog is
     * disabled until the finally block. A null response is reported as a timeout, fewer than two
     * bytes as a failure shown in hex, and anything else goes through handleImage as a
     * full-resolution image.
     */
    public void startFRSCapture(JDialog dialog) throws Exception{
        JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(dialog, false, false);
        monitor.setCurrent(LRes.getString("IMAGE_CAPTURE_IN_PROCESS"));
        dialog.setEnabled(false);
        try {
            long startTime = System.nanoTime();
            // A code of "05" maps to no_check, which imageValidation always accepts.
            ImageFormats imageFormatEnum = frsFormatCodeToImageFormats.get(IMAGE_FORMAT);
            this.imgFormatExpected = imageFormatEnum;
            this.imgFormatReceived = imageFormatEnum;
            this.imgInfo.type = ImageTypes.FullResolution;
            this.imgInfo.format = imageFormatEnum;
            this.deviceFRS.sendReceive(DeviceFRS.ENABLE_SCANNING);
            byte[] response = this.deviceFRS.imageCapture(SENSOR_ID, IMAGE_FORMAT, IMAGE_ILLUMINATION);
            long endTime = System.nanoTime();
            // Nanoseconds divided by 1000000 give whole milliseconds.
            long duration = (endTime - startTime) / 1000000;
            log.debug("Image capture took: " + duration + " ms");

            if (response == null) {
                log.debug("Image capture timed out.");
                JOptionPane.showMessageDialog(null, "Image capture timed out.", LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            }
            else if (response.length < 2) {
                String errorMsg = "Image capture failed. Scanner responded with: " + SmartUtil.byteArrayToHexString(response);
                log.debug(errorMsg);
                JOptionPane.showMessageDialog(null, errorMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                this.imgInfo.size = response.length;
                imgData = response;
                handleImage();
            }
            this.resetState();
        } catch (Exception e) {
            log.debug("Caught exception during FRS image capture.");
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Image capture failed.", LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        } finally {
            dialog.setEnabled(true);
            monitor.stop();
        }
    }

    /**
     * For FRS devices nothing is sent, because captures there are synchronous calls.
     */
    public void abortCapture() throws Exception {
        if (this.deviceFRS == null)
            sendMsg(HOST_CMD_ABORT_IMAGE_CAPTURE);
    }

    /**
     * Sends the framed command, then handles follow-up state. Abort waits 250 ms, resets the
     * parser, drains pending bytes through the matching flush and clears the label buffer. A
     * sequence capture advances sequenceId, wrapping after 999999.
     */
    public void sendMsg(String type) throws Exception {

        this.connection.send(formatMsg(type));
        logMsg(Level.FINE, "COMMAND SENT: " + formatMsg(type));
	    	if (type.equals(HOST_CMD_ABORT_IMAGE_CAPTURE)) { 
            Thread.sleep(250);
            resetState();
            if (this.connection.isEthernet()) {
                flushEthernet();
            } else {
                flushUsbCom();
            }
            this.imgDataTemp = "";
        }
        else if (type.equals(HOST_CMD_CAPTURE_SEQUENCE)) {
            this.imgInfo.sequenceId = (this.imgInfo.sequenceId + 1)%1000000;
        }

        return;
    }

    /**
     * Pulls one image on demand. It first reads and discards whatever is pending, pauses 50 ms and
     * sends the transmit command. It then receives through the USB COM or RS232 path, the latter
     * requiring an HHRSerial connection.
     */
    @Override
    public byte[] getImage(ProgressMonitorInterface monitor) throws Exception {

        this.connection.receive();
        Thread.sleep(50);

        logMsg(Level.INFO, "Send HOST_CMD_IMG_TX (getImage)");
        sendMsg(HOST_CMD_IMG_TX);

        monitor = SafeMonitor.getSafeMonitor(monitor);

        if (this.connection.isUSBCOM()) {
            return getImageUSB_COM(monitor);
        }

        return getImageRS232(monitor);
    }

    /**
     * Suspends connection logging and sets the loop flags; it does not call start(), since the
     * constructor already started the thread.
     */
    @Override
    public void startRead() throws Exception {
        System.out.println(Calendar.getInstance().getTime() + " - Starting serial receiving thread for Image Capture. readingImageEnd = " + this.readingImageEnd + "; readingImageGo = " + this.readingImageGo);
        this.connection.suspendLog(true);
        this.readingImageEnd = false;
        this.readingImageGo = true;
        System.out.println(Calendar.getInstance().getTime() + " - STARTED serial receiving thread for Image Capture. readingImageEnd = " + this.readingImageEnd + "; readingImageGo = " + this.readingImageGo);
    }

    /**
     * Clears the loop flag and polls every 200 ms for run to finish, giving up after about 5 s.
     * Connection logging is resumed either way.
     */
    @Override
    public void stopRead() throws Exception {

        System.out.println(Calendar.getInstance().getTime() + " - Closing serial receiving thread for Image Capture. readingImageEnd = " + this.readingImageEnd + "; readingImageGo = " + this.readingImageGo);

        this.readingImageGo = false;
        long time = System.currentTimeMillis();
        while (!this.readingImageEnd) {
            Thread.sleep(200);
            if (System.currentTimeMillis() - time > 5000) break;
        }
        this.connection.suspendLog(false);

        System.out.println(Calendar.getInstance().getTime() + " - CLOSED serial receiving thread for Image Capture. readingImageEnd = " + this.readingImageEnd + "; readingImageGo = " + this.readingImageGo);
    }

    /**
     * Manual parse check on a sample ready message. substring(4, 12) is "0000700A", which gives
     * 28682; substring(3, 4) is "1", the format digit that handleImgRdyMessage maps to jpg.
     */
    public static void main(String[] args) throws Exception {
        String msg;
        
        msg = "$i010000700A0331";
    	
        String lens = msg.substring(4, 12);
        long length = Long.parseLong(lens, 16);
        
        System.out.println(lens + ":" + length);
        
        String imaT=  msg.substring(3, 4);
        
        System.out.println(imaT);
        
    }
}
