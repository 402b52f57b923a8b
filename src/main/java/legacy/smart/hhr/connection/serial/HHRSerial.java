/*
 * Keeps one serial connection per port name in a static registry and runs text and binary
 * exchanges with a device over the jSSC library. getHHRSerial looks up or creates the instance,
 * and the connection line's baud, parity, data and stop fields are then applied to the port.
 * Commands are framed with carriage returns and written through an output stream that runs each
 * write on its own background thread with a deadline, closing the port if the deadline passes.
 * Replies are polled byte by byte from the driver's input buffer by several receive variants that
 * differ in buffer size and stop rule. XMODEM-1K transfers are delegated to an HHRXModem1K built
 * over the same two streams, and most I/O methods hold the lock from getSynchronizedReader() for
 * the whole exchange.
 */
package legacy.smart.hhr.connection.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortException;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.util.ARes;
import legacy.smart.util.HexUtil;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HHRSerial extends Connection {

    /* Tabella dei seriali attualmente utilizzati */
    public static Map connectionInUse = new HashMap();

    private static Logger log = LogManager.getLogger(HHRSerial.class.getName());

    /**
     * Shared empty array returned by the receive methods when nothing arrived, so callers test its
     * length rather than null.
     */
    private static byte[] nullRx = new byte[0];

    private SerialPort serialPort;

    private HHRSerialInputStream inputStream;

    private HHRSerialOutputStream outputStream;

    /**
     * Port names flagged through setUSBCOM; setConnectionLine skips reapplying line parameters for
     * them. add does no duplicate check, so a name can appear more than once.
     */
    private static List isUSBCOM = new ArrayList();

    /**
     * Substrings tested with indexOf against each outgoing command in _sendReceive; any match sets
     * cmdSlowB.
     */
    private static String[] cmdSlowList = {
        "$AE", "$Ae", "$a", "$JE", "$JH", "$JF", "$JD", "$u"
    };

    /**
     * Sent through sendReceive by startXM1K and stopXM1K, so getCmdElab adds its carriage returns
     * on top of any already in the string.
     */
    private static final String XMODEM_CONN = "$?@CONN\r";
    private static final String XMODEM_DISC = "$?@DISC";
    private static final String READ_CONFIGURATION2D = "$?@GUI\r";
    private static final String READ_PARAM = "$?@READ\r";
    private static final String XMODEM_STATUS = "$?@GETS\r";

    /**
     * Starting values only; _sendReceive reloads all three from ARes on every call, so
     * configuration changes apply to the next command.
     */
    private static int responseTryNumberSerialDiscovery = ARes.getInt("device_response_try_number_serial_discovery", 10);
    private static int responseTryNumber = ARes.getInt("device_response_try_number", 10);
    private static int responseTryTimeout = ARes.getInt("device_response_try_timeout", 5);

    /**
     * Milliseconds of silence that end receiveImage, since its timer restarts after every chunk;
     * read once when the class loads.
     */
    private static final int receiveImageTimeout = ARes.getInt("receive_image_timeout", 2000);
    /**
     * Reloaded from ARes before every timed write and passed as the millisecond deadline to
     * HHRSerialOutputStream.write.
     */
    private int cmd_send_timeout = 1000;

    /**
     * Null until startXM1K, startXM1KMuseo2D or receiveXM1K2 builds it, and reset by stopXM1K;
     * sendReceiveXM1K and receiveXM1K dereference it, so one of the builders must run first.
     */
    private HHRXModem1K xModem1K = null;

    /**
     * 2 * 5 * 1024 * 1024 = 10,485,760 bytes; receive and receiveImage each allocate a fresh
     * buffer of this size on every call.
     */
    private final int INPUT_BUFFER_SIZE = 2 * 5 * 1024 * 1024;    // 10MB

    /**
     * Class-level lock serializes lookups and creation. An existing instance for the same port is
     * reused, and its parameters are reapplied from the given line on every call, so asking for a
     * different baud on the same port changes the shared instance.
     */
    public static synchronized HHRSerial getHHRSerial(String connLine)
            throws Exception {

        String portName = ConnectionLine.getPortName(connLine);
        HHRSerial serial = (HHRSerial) connectionInUse.get(portName);
        if (serial == null) {
            // The constructor opens the port; if that throws, nothing is registered and the
            // exception reaches the caller.
            serial = new HHRSerial(connLine);

            if (connLine == null) {
                System.out.println(connLine);
            }

            connectionInUse.put(portName, serial);
        }

        serial.setParamByConnectionLine(connLine);
        return serial;
    }

    private HHRSerial(String connLine) throws Exception {
        connectionLine = connLine;
        open();
    }

    /**
     * close drops the registry entry and sets serialPort to null, so open then builds a new
     * SerialPort and registers this instance again. An empty connection line leaves the connection
     * closed and returns false.
     */
    public boolean reopen() throws Exception
    {
        close();

        if (connectionLine.isEmpty() == false)
        {
            open();
            return true;
        }
        else
            return false;
    }

    /**
     * Fields are colon-separated: index 2 is the baud, index 3 the parity ("O" odd, "E" even,
     * anything else none), index 4 the data bits ("8", else 7) and index 5 the stop bits ("2",
     * else 1). For "RS232:COM10:9600:N:8:1" this gives 9600 baud, no parity, 8 data bits and 1
     * stop bit. It does nothing before a SerialPort exists, and flow control is always set to
     * none.
     */
    public void setParamByConnectionLine(String connLine) throws Exception {
        if (serialPort == null) {
            return;
        }

        // Stores the new line only when it differs ignoring case, so a case-only change keeps the
        // old text.
        if (connectionLine.equalsIgnoreCase(connLine) == false) {
            connectionLine = connLine;
        }

        String[] param = SmartUtil.splitAndTrim(connLine, ":");

        int _baudRate = Integer.parseInt(param[2]);
        int _parity = SerialPort.PARITY_NONE;

        if (param[3].equals("O")) {
            _parity = SerialPort.PARITY_ODD;
        } else if (param[3].equals("E")) {
            _parity = SerialPort.PARITY_EVEN;
        }

        int _databits = SerialPort.DATABITS_7;

        if (param[4].equals("8")) {
            _databits = SerialPort.DATABITS_8;
        }

        int _stopbits = SerialPort.STOPBITS_1;
        if (param[5].equals("2")) {
            _stopbits = SerialPort.STOPBITS_2;
        }
        // Holding the reader lock keeps the port from being reconfigured in the middle of a read
        // or write.
        synchronized (getSynchronizedReader()) {
            serialPort.setParams(_baudRate, _databits, _stopbits, _parity);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        }
    }

    @Override
    public boolean hasParameter() {
        return true;
    }

    @Override
    public boolean isUSBCOM() {
        String portName = ConnectionLine.getPortName(connectionLine);
        return isUSBCOM.contains(portName);
    }

    @Override
    public void setUSBCOM() {
        String portName = ConnectionLine.getPortName(connectionLine);
        isUSBCOM.add(portName);
    }

    @Override
    public boolean isUSB() {
        return false;
    }

    @Override
    public boolean isEthernet() {
        return false;
    }

    /**
     * False both before the first open and after endSerial has set serialPort to null.
     */
    @Override
    public boolean isOpen() {
        if (serialPort != null) {
            return serialPort.isOpened();
        }
        return false;
    }

    @Override
    public void open() throws Exception {
        try {

            // Returning early makes open cheap enough for every send and receive method to call
            // first.
            if (isOpen()) {
                return;
            }

            log.debug("Open [" + connectionLine + "]");
            String portName = ConnectionLine.getPortName(connectionLine);

            // serialPort is null after endSerial, so a closed connection gets a new jSSC port
            // object. A port closed only by a write timeout keeps its object and is simply
            // reopened.
            if (serialPort == null) {
                serialPort = new SerialPort(portName);
            }

            if (serialPort.openPort()) {
                setParamByConnectionLine(connectionLine);
            }

            inputStream = new HHRSerialInputStream(serialPort);
            // Closing the old output stream shuts down its executor thread before a replacement is
            // created, so repeated opens do not leave writer threads running.
            if (outputStream != null) {
                outputStream.close();
            }
            outputStream = new HHRSerialOutputStream(serialPort);
            connectionInUse.put(portName, this);

        } catch (Exception ex) {
            System.out.println("HHRSerial.Open has exception: ");
            ex.printStackTrace();
            throw ex;
        }
    }

    @Override
    public void close() throws Exception {
        // Removing the entry before closing means a concurrent getHHRSerial for this port builds a
        // new instance rather than returning this closing one.
        String portName = ConnectionLine.getPortName(connectionLine);
        connectionInUse.remove(portName);
        endSerial();
    }

    /**
     * Streams are closed before the port; closing the output stream stops its writer thread.
     * Setting serialPort to null is what makes the next open create a new port object.
     */
    private void endSerial() throws Exception {
        if (serialPort != null) {
            log.debug("EndSerial " + serialPort.getPortName());
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (serialPort.isOpened()) {
                serialPort.closePort();
            }
            serialPort = null;
        }
    }

    /**
     * Ends every registered port but leaves the entries in the registry. A failure on one port is
     * printed and the loop goes on with the rest.
     */
    public static void end() {
        Iterator it = connectionInUse.values().iterator();
        while (it.hasNext()) {
            HHRSerial serial = (HHRSerial) it.next();
            try {
                serial.endSerial();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    @Override
    public void setConnectionLine(String newConnectionLine) throws Exception {

        // setParamByConnectionLine also stores the new line, so the superclass call runs after the
        // port has been reconfigured.
        if (newConnectionLine.equalsIgnoreCase(connectionLine) == false) {
            if (isUSBCOM() == false) {
                setParamByConnectionLine(newConnectionLine);
            }
            super.setConnectionLine(newConnectionLine);
        }
    }

    /**
     * Dereferences serialPort, so it works only between open and close.
     */
    @Override
    public String getConnName() {
        return serialPort.getPortName();
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public Object getConnection() {
        return serialPort;
    }

    @Override
    public String toString() {
        return connectionLine;
    }

    public int available() throws IOException {
        return inputStream.available();
    }

    /**
     * clearRx Clear communication buffer. Can specify a maximum time in
     * milliseconds after which the operation will be aborted.
     *
     * @params msecTimeout Maximum time (in msec) allowed before timing out;
     * -1L means to never time out
     * @throws Exception
     */
    @Override
    public void clearRx(long msecTimeout) throws Exception {

        // Opening first ensures inputStream exists before available() is called.
        open();

        if (inputStream.available() == 0) {
            return;
        }

        // Bytes read here are discarded. With msecTimeout 50 the budget is 50,000,000 ns and
        // reading stops once that much time has passed, even if data remains. With 0 the budget is
        // already spent, so nothing is read and the timeout is logged. A negative value drains
        // until available() reports 0.
        if (msecTimeout >= 0L) {
            long nanoTimeout = msecTimeout * (long) 1000000; // convert
            // allowed
            // wait time to nanos
            long startTime = System.nanoTime();
            long timeElapsed = 0L;

            while (inputStream.available() > 0
                    && nanoTimeout - timeElapsed > 0L) {
                char x = (char) inputStream.read();
                timeElapsed = System.nanoTime() - startTime;
            }

            if (nanoTimeout - timeElapsed <= 0L) {
                log.debug("clearRx timed out");
            }
        } else {
            while (inputStream.available() > 0) {
                char c = (char) inputStream.read();
            }
        }
    }

    @Override
    public String sendReceive(String cmd) throws Exception {
        String rx;

        if (cmd != null && cmd.length() > 0) {
            // The second argument to notifyLogEvent is 1 for transmitted data and 0 for received
            // data, both here and at the end of this method.
            notifyLogEvent(cmd.getBytes(), 1);
        }

        // The slower timed exchange is used only for the exact discovery command "$+$!" while no
        // identifier is set. Every other command takes the character-polling path.
        if (identifier == null && cmd.equals("$+$!")) {
            rx = _sendReceiveInitialize(cmd);
        } else {
            rx = _sendReceive(cmd);
        }

        if (rx != null) {
            notifyLogEvent(rx.getBytes(), 0);
        }

        rx = SmartUtil.removeComment(rx);
        return rx;
    }

    /**
     * In Museo mode a command only gets a trailing carriage return; otherwise it is wrapped on
     * both sides, so "$S" becomes "\r$S\r".
     */
    private String getCmdElab(String cmd) {
        if (isMuseo()) {
            cmd = cmd + "\r";
        } else {
            cmd = "\r" + cmd + "\r";
        }
        return cmd;
    }

    /**
     * Handle the initial discovery of devices
     *
     * @return the data gathered from reading the serial port
     */
    private String _sendReceiveInitialize(String cmd) throws Exception {

        synchronized (getSynchronizedReader()) {

            String receivedData;
            try {
                receivedData = new String();

                // Index 2 of the stored connection line is the baud, as in
                // setParamByConnectionLine.
                String currentBaudrate = connectionLine.split(":")[2];

                //the time interval depends on baudrate
                int timeToWait = 180000 / ((Integer.valueOf(currentBaudrate)) / 8) + 100;

                if (cmd != null && cmd.length() > 0) {

                    // Commands containing "$!" get a freshly reopened port; any other command
                    // reuses the open one.
                    if (cmd.contains("$!")) {
                        reopen();

                    } else {
                        open();
                    }

                    String cmdToSend = getCmdElab(cmd);

                    int retry = 0;
                    // At most two attempts, and a second write happens only if the first produced
                    // nothing. This path writes directly to the port, without the timed output
                    // stream or clearRx. A null result from readString, meaning nothing arrived,
                    // is skipped.
                    while (receivedData.isEmpty() && retry < 2) {
                        serialPort.writeString(cmdToSend);

                        Thread.sleep(timeToWait);

                        String receivedDataTmp = serialPort.readString();

                        if (receivedDataTmp != null) {
                            receivedData += "" + receivedDataTmp;
                        }

                        retry++;
                    }
                }
            } catch (Exception ex) {
                log.debug("_sendReceiveInitialize raised exception on tx " + cmd);
                throw ex;
            }

            return receivedData;

        }
    }

    /**
     * Holds the reader lock across write and read, so no other exchange can consume this reply.
     * The input buffer is cleared before sending so stale bytes are not taken as the answer.
     */
    public String _sendReceive(String cmd) throws Exception {

        synchronized (getSynchronizedReader()) {
            char charRd = 0;
            String data = new String();
            boolean cmdSlowB = false;
            try {

                if (cmd.contains("$!")) {
                    reopen();
                } else {
                    open();
                }

                if (cmd != null && cmd.length() > 0) {

                    for (String cmdSlow : cmdSlowList) {
                        if (cmd.indexOf(cmdSlow) >= 0) {
                            cmdSlowB = true;
                        }
                    }

                    clearRx(-1L); // clear input buffer
                    String cmdToSend = getCmdElab(cmd);

                    // A write that passes this deadline closes the port and throws IOException
                    // from the output stream.
                    cmd_send_timeout = ARes.getInt("cmd_send_timeout", 1000);
                    outputStream.write(cmdToSend.getBytes(), cmd_send_timeout);
                    try {
                        // A flush failure is only printed; the method still goes on to wait for a
                        // reply.
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace(System.out);
                    }
                }

                int RETRY = 0;
                // The discovery command uses its own retry count; both counts and the sleep are
                // reread from ARes on each call.
                if (cmd.contentEquals("$+$!")) {
                    responseTryNumberSerialDiscovery = ARes.getInt("device_response_try_number_serial_discovery", 10);
                    RETRY = responseTryNumberSerialDiscovery;
                } else {
                    responseTryNumber = ARes.getInt("device_response_try_number", 10);
                    RETRY = responseTryNumber;
                }

                responseTryTimeout = ARes.getInt("device_response_try_timeout", 5);
                int SLEEPTIME = responseTryTimeout;

                int retry = RETRY;
                int sleepTime = SLEEPTIME;

                // Each received byte is appended as a char from 0 to 255 and restores the full
                // retry count. The terminating 0x0D is not included in the returned string.
                while (true) {
                    if (inputStream.available() > 0) {
                        charRd = (char) inputStream.read();
                        if (charRd != 0x0d) {
                            data = data + "" + charRd;
                            retry = RETRY;
                        } else {
                            log.debug("debug: " + serialPort.getPortName()
                                    + " tx: " + cmd + " rx: " + data
                                    + "[0x0D]");
                            log.debug("Data returned from HHRSerial: data = "
                                    + data);

                            return data;
                        }
                    } else {
                        // The test happens before the decrement: with RETRY 10 and a 5 ms sleep,
                        // retry steps from 10 down to -1 over 11 sleeps, about 55 ms of silence.
                        // Whatever partial data has arrived, possibly empty, is then returned
                        // without a terminator.
                        if (retry-- < 0) {
                            log.debug("debug: " + serialPort.getPortName()
                                    + " tx: " + cmd + ", timeout rx data: " + data);
                            return data;
                        }

                        try {

                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ex) {

                            throw ex;
                        }
                    }
                }
            } catch (Exception ex) {
                log.debug("debug: _sendReceive raised exception on tx " + cmd);
                throw ex;

            }
        }
    }

    /*----------------------------------------------------------------------------------------------
     send
      Send low level commands
     *----------------------------------------------------------------------------------------------*/
    @Override
    public void send(String cmd) throws Exception {

        // Framed like _sendReceive but with no input clearing and no read, so the device's reply
        // stays buffered for a later receive call.
        synchronized (getSynchronizedReader()) {
            open();

            if (cmd != null && cmd.length() > 0) {
                notifyLogEvent(cmd.getBytes(), 1);
            }
            try {
                if (cmd != null && cmd.length() > 0) {
                    cmd_send_timeout = ARes.getInt("cmd_send_timeout", 1000);
                    String formattedCmd = getCmdElab(cmd);
                    outputStream.write(formattedCmd.getBytes(), cmd_send_timeout);
                    outputStream.flush();
                }
            } catch (Exception ex) {
                log.debug("Exception on sending cmd " + cmd + ": " + ex.getMessage());
                throw ex;
            }
        }
    }

    @Override
    public void sendBytes(byte[] b) throws Exception {

        synchronized (getSynchronizedReader()) {
            // The bytes are sent raw, without getCmdElab framing. The text form is built only to
            // spot "$Eh2", which forces a reopen before writing.
            String strTx = new String(b);

            if (strTx.contains("$Eh2")) {
                reopen();
            } else {
                open();
            }

            cmd_send_timeout = ARes.getInt("cmd_send_timeout", 1000);
            outputStream.write(b, cmd_send_timeout);
            outputStream.flush();

        }
    }

    @Override
    public byte[] receiveJ() throws Exception {

        // Reads at most 1024 bytes within 6000 ms and, unlike the other receive methods, does not
        // call open first.
        synchronized (getSynchronizedReader()) {
            long timeout = 6000L;
            long time = System.currentTimeMillis();
            int chNum = 0;
            byte[] rxFromHost = new byte[1024]; // at least

            while ((System.currentTimeMillis() - time < timeout)
                    && (chNum < rxFromHost.length)) {
                {
                    int iAvaiableBytes = 0; // available

                    if ((iAvaiableBytes = inputStream.available()) > 0) {
                        int readBytes = rxFromHost.length - chNum; // byte to read

                        if (readBytes > iAvaiableBytes) {
                            readBytes = iAvaiableBytes;
                        }

                        for (int i = 0; i < readBytes; i++) {
                            int numR = inputStream.read();
                            rxFromHost[chNum++] = (byte) numR;
                        }

                    }
                }

                // Stops only when a chunk ends in 0x0D, and that byte stays in the result. A
                // carriage return followed by more bytes in the same chunk does not stop the loop.
                if (chNum > 0 && rxFromHost[chNum - 1] == (byte) 0x0D) {
                    break;
                }

            }

            if (chNum > 0) {
                byte[] rx = new byte[chNum];
                System.arraycopy(rxFromHost, 0, rx, 0, chNum);
                log.debug("debug: ReceiveJ = " + HexUtil.toPrint(rx));
                return rx;
            }

            return nullRx;
        }
    }

    @Override
    public byte[] receive() throws Exception {
        // Drains the input buffer into a 10 MB array and returns once a 10 ms pause leaves nothing
        // available, or once the array is full.
        synchronized (getSynchronizedReader()) {
            int chNum = 0;
            byte[] rxFromHost = new byte[INPUT_BUFFER_SIZE]; // at least
            open();

            int availableBytes = 0;

            int i;
            while (((availableBytes = inputStream.available()) > 0)
                    && (chNum < rxFromHost.length)) {
                for (i = 0; i < availableBytes; i++) {
                    rxFromHost[chNum++] = (byte) inputStream.read();
                    // Ends the chunk early when it is larger than the free space left, so the
                    // index cannot run past the array; the outer loop then reads available()
                    // again.
                    if (availableBytes > (rxFromHost.length - chNum)) {
                        // avoid overflow
                        break;
                    }
                }

                Thread.sleep(10); // wait more data
            }

            if (chNum > 0) {
                byte[] rx = new byte[chNum];
                System.arraycopy(rxFromHost, 0, rx, 0, chNum);
                return rx;
            }

            return nullRx;
        }
    }

    @Override
    public byte[] receiveFast() throws Exception {
        // Takes only what is already buffered, up to 256 bytes, without waiting; an empty buffer
        // returns nullRx at once.
        synchronized (getSynchronizedReader()) {
            int chNum = 0;
            byte[] rxFromHost = new byte[256]; // at least
            open();

            while ((inputStream.available() > 0) && chNum < rxFromHost.length) {
                int iAvaiableBytes = inputStream.available();
                int readBytes = rxFromHost.length - chNum; // byte to read

                if (readBytes > iAvaiableBytes) {
                    readBytes = iAvaiableBytes;
                }

                for (int i = 0; i < readBytes; i++) {
                    int numR = inputStream.read();
                    rxFromHost[chNum++] = (byte) numR;
                }
            }

            if (chNum > 0) {
                byte[] rx = new byte[chNum];
                System.arraycopy(rxFromHost, 0, rx, 0, chNum);
                return rx;
            }

            return nullRx;
        }
    }

    @Override
    public byte[] receiveImage() throws Exception {

        // Unlike receive, this waits for data to start: it runs until receiveImageTimeout ms pass
        // with no new bytes or the 10 MB array fills. With the default of 2000, a transfer ends 2
        // s after its last chunk.
        synchronized (getSynchronizedReader()) {
            int chNum = 0;
            byte[] rxFromHost = new byte[INPUT_BUFFER_SIZE]; // at least
            long time = System.currentTimeMillis();
            int iRecvTimeout = receiveImageTimeout;

            log.debug("debug: ReceiveImage: Timeout = " + iRecvTimeout);

            open();

            while ((System.currentTimeMillis() - time < iRecvTimeout)
                    && chNum < rxFromHost.length) {
                {
                    int iAvaiableBytes = 0; // available

                    if ((iAvaiableBytes = inputStream.available()) > 0) {

                        int readBytes = rxFromHost.length - chNum; // byte to
                        // read

                        if (readBytes > iAvaiableBytes) {
                            readBytes = iAvaiableBytes;
                        }

                        for (int i = 0; i < readBytes; i++) {
                            int numR = inputStream.read();
                            rxFromHost[chNum++] = (byte) numR;
                        }

                        // Restarting the timer after each chunk makes the timeout measure silence
                        // rather than total transfer time.
                        time = System.currentTimeMillis();

                    }
                }
            }

            if (chNum > 0) {
                byte[] rx = new byte[chNum];
                System.arraycopy(rxFromHost, 0, rx, 0, chNum);
                log.debug("debug: ReceiveImage: size = " + chNum);
                return rx;
            }

            log.debug("debug: ReceiveImage: size = nullRx");
            return nullRx;
        }
    }

    /**
     * sendReceive Send, then return the first data received within the
     * specified number of msec
     *
     * @params cmd Command buffer to send msecTimeout Max allowed wait in msec
     */
    @Override
    public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {

        // The budget covers clearing, sending and waiting together, although clearRx is also given
        // the full msecTimeout on its own. The first non-empty chunk is returned, which may be
        // only part of the reply; on timeout the result is null, not nullRx.
        long nanoTimeout = msecTimeout * (long) 1000000; // convert allowed
        // wait time to nanos
        long startTime = System.nanoTime();
        long timeElapsed = 0L;

        clearRx(msecTimeout); // flush any characters sitting in input queue
        sendBytes(cmd); // send command

        timeElapsed = System.nanoTime() - startTime;

        while (nanoTimeout - timeElapsed > 0L) {
            // check whether device has responded
            byte[] b = receiveFast();

            if (b.length > 0) { // return the first chunk received
                notifyLogEvent(b, 0);
                return b;

            }
            timeElapsed = System.nanoTime() - startTime;
        }
        return null; // time elapsed without receiving data
    }

    @Override
    public void startXM1K() throws Exception {
        String cmd;
        log.debug("debug: StartXM1K");

        // Three carriage returns, framed again by getCmdElab, are sent before the connect command;
        // both replies are discarded.
        cmd = "\r\r\r";
        sendReceive(cmd);

        cmd = XMODEM_CONN;
        sendReceive(cmd);

        // The XMODEM handler shares this connection's current streams, so a later reopen leaves it
        // holding closed streams until it is rebuilt.
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
    }

    /**
     * Builds the handler without sending the connect command.
     */
    public void startXM1KMuseo2D() throws Exception {
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
    }

    @Override
    public void stopXM1K() throws Exception {
        String cmd;
        log.debug("debug: StopXM1K");

        cmd = XMODEM_DISC;
        sendReceive(cmd);
        xModem1K = null;
    }

    @Override
    public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor)
            throws Exception {

        // The monitor is attached only for this transfer and detached once receive returns.
        xModem1K.setMonitor(_monitor);
        log.debug("debug: SendReceiveXM1K: " + cmd);

        xModem1K.send(cmd);
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();

        xModem1K.setMonitor(null);

        return dataOutputStream.toByteArray();
    }

    public byte[] receiveXM1K(ProgressMonitorInterface _monitor)
            throws Exception {

        xModem1K.setMonitor(_monitor);
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);

        return dataOutputStream.toByteArray();
    }

    public byte[] receiveXM1K2(ProgressMonitorInterface _monitor)
            throws Exception {

        // Builds a new handler on every call, so this works without startXM1K and replaces any
        // handler already set.
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
        xModem1K.setMonitor(_monitor);
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);

        return dataOutputStream.toByteArray();
    }

    /**
     * Presents the port's receive buffer as an InputStream for HHRSerial and the XMODEM handler.
     */
    class HHRSerialInputStream extends InputStream {

        private SerialPort serialPort;

        public HHRSerialInputStream(SerialPort inputPort) {
            this.serialPort = inputPort;
        }

        /**
         * readBytes(1) waits for a byte, so the methods of HHRSerial call read only after
         * available() has reported data.
         */
        @Override
        public int read() throws IOException {
            try {
                byte charRd[];
                charRd = this.serialPort.readBytes(1);
                // unsigned value, so that 0xFF is not taken as end of stream
                return charRd[0] & 0xFF;
            } catch (SerialPortException ex) {
                HHRSerial.log.debug("debug: Error in HHRSerialInputStream.read: " + ex);
                throw new IOException(ex.getMessage());
            }
        }

        @Override
        public int available() throws IOException {
            try {
                return this.serialPort.getInputBufferBytesCount();
            } catch (SerialPortException ex) {
                HHRSerial.log.debug("debug: Error in HHRSerialInputStream.available: " + ex);
                throw new IOException(ex.getMessage());
            }
        }
    };

    /**
     * OutputStream that wraps access to a serial port with a timeout around the
     * write() operation
     */
    class HHRSerialOutputStream extends OutputStream {

        /**
         * The two writer tasks are built once and reused: each timed write first stores its data
         * in the task, then submits it.
         */
        private SerialPort serialPort = null;
        private BackgroundByteWriter backgroundByteWriter = null;
        private BackgroundByteArrayWriter backgroundByteArrayWriter = null;
        /**
         * Each stream owns one worker thread, so timed writes run one at a time in submission
         * order.
         */
        private ExecutorService executorService = null;

        /**
         * Constructor
         *
         * @param outputPort
         */
        public HHRSerialOutputStream(SerialPort outputPort) {
            this.serialPort = outputPort;
            this.backgroundByteWriter = new BackgroundByteWriter(this.serialPort);
            this.backgroundByteArrayWriter = new BackgroundByteArrayWriter(this.serialPort);
            this.executorService = Executors.newSingleThreadExecutor();
        }

        @Override
        public void close() throws IOException {
            // shutdownNow interrupts a write still running, so closing the stream stops its worker
            // thread.
            this.executorService.shutdownNow();
            super.close();
        }

        /**
         * Write/send a byte to the HHRSerial port
         *
         * @param b
         * @throws IOException
         */
        @Override
        public void write(int b) throws IOException {
            try {
                if (this.serialPort.isOpened()) {
                    this.serialPort.writeByte((byte) b);
                }
            } catch (SerialPortException ex) {
                HHRSerial.log.debug("debug: Error in HHRSerialOutputStream.write: " + ex);
                throw new IOException(ex.getMessage());
            }
        }

        /**
         * Write a byte to the HHRSerial port but only for the designated
         * timeout period
         *
         * @param b
         * @param timeout
         * @throws IOException
         */
        public void write(int b, int timeout) throws IOException {
            this.backgroundByteWriter.setByte((byte) b);

            Future<Boolean> writeResult = this.executorService.submit(this.backgroundByteWriter);
            boolean success;

            try {

                // Blocks the caller for at most timeout ms while the worker performs the write.
                success = writeResult.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Closing the port on timeout or failure makes isOpen() false, so the next
                // HHRSerial call that runs open() reopens it.
                if (this.serialPort != null && this.serialPort.isOpened()) {
                    try {
                        this.serialPort.closePort();
                    } catch (SerialPortException e2) {
                        HHRSerial.log.debug("[ExecutorService] Could not close serial port after timeout.", e2);
                    }
                }

                System.out.println("[ExecutorService] Could not write to serial port due to timeout.");
                throw new IOException("Could not write to serial port due to timeout.", e);
            }

            // A write that finishes but returns false is reported as an IOException naming the
            // port.
            if (!success) {
                System.out.println("[ExecutorService] Could not write to serial port [" + this.serialPort.getPortName() + "]");
                throw new IOException("Could not write to serial port [" + this.serialPort.getPortName() + "]");

            }
        }

        /**
         * Same deadline and failure handling as the single-byte version, applied to the whole
         * array in one writeBytes call.
         */
        public void write(byte[] b, int timeout) throws IOException {
            this.backgroundByteArrayWriter.setBytes(b);

            Future<Boolean> writeResult = this.executorService.submit(this.backgroundByteArrayWriter);
            boolean success;

            try {
                success = writeResult.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                if (this.serialPort != null && this.serialPort.isOpened()) {
                    try {
                        this.serialPort.closePort();
                    } catch (SerialPortException e2) {
                        HHRSerial.log.debug("[ExecutorService] Could not close serial port after timeout.", e2);
                    }
                }

                System.out.println("[ExecutorService] Could not write to serial port due to timeout.");
                throw new IOException("Could not write to serial port due to timeout.", e);
            }

            if (!success) {
                System.out.println("[ExecutorService] Could not write to serial port [" + this.serialPort.getPortName() + "]");
                throw new IOException("Could not write to serial port [" + this.serialPort.getPortName() + "]");
            }
        }

        /**
         * Callable that writes one stored byte; the stream reuses a single instance and swaps the
         * byte before each submit.
         */
        private class BackgroundByteWriter implements Callable<Boolean> {

            private SerialPort serialPort = null;
            private byte dataByte = 0;

            public BackgroundByteWriter(SerialPort serialPort, byte b) {
                this.serialPort = serialPort;
                this.dataByte = b;
            }

            public BackgroundByteWriter(SerialPort serialPort) {
                this.serialPort = serialPort;
                this.dataByte = 0;
            }

            public void setByte(byte b) {
                this.dataByte = b;
            }

            @Override
            public Boolean call() throws Exception {
                boolean success;
                success = this.serialPort.writeByte(this.dataByte);

                return success;
            }

        }

        /**
         * Callable that writes the stored array in one call; the stream reuses a single instance
         * and swaps the array before each submit.
         */
        private class BackgroundByteArrayWriter implements Callable<Boolean> {

            private SerialPort serialPort = null;
            private byte[] dataBytes = null;

            public BackgroundByteArrayWriter(SerialPort serialPort, byte[] b) {
                this.serialPort = serialPort;
                this.dataBytes = b;
            }

            public BackgroundByteArrayWriter(SerialPort serialPort) {
                this.serialPort = serialPort;
                this.dataBytes = null;
            }

            public void setBytes(byte[] b) {
                this.dataBytes = b;
            }

            @Override
            public Boolean call() throws Exception {
                boolean success;
                success = this.serialPort.writeBytes(this.dataBytes);

                return success;
            }

        }

    }

    /**
     * Example run: gets a connection for COM10 at 9600 baud, no parity, 8 data bits and 1 stop
     * bit, switches to Museo framing, sends the discovery command, clears leftover input and then
     * sends "$S".
     */
    public static void main(String[] args) throws Exception {
        Connection connection = Connection.get("RS232:COM10:9600:N:8:1");
        connection.setMuseo(true);

        String tx = "$+$!";

        String respone = connection.sendReceive(tx);
        System.out.println(tx + ": " + respone);

        connection.clearRx(-1L);

        tx = "$S";

        respone = connection.sendReceive(tx);
        System.out.println(tx + ": " + respone);
    }

}
