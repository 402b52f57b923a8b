/*
 * Wraps a serial port's raw streams so that bytes written and read by callers travel as XModem
 * transfers with 128-byte SOH or 1024-byte STX blocks and a CRC-16 trailer. Bytes written to
 * getOutputStream are buffered until flush, which pads them to a block multiple and runs the
 * sender loop xmodem_tx. A single-byte read on getInputStream with nothing buffered runs a whole
 * receive in xmodem_rx, then serves the decoded payload byte by byte. The low-level helpers
 * xgetchar, xputchar, xputblock and xgetblock talk to the raw port streams and report through the
 * shared fields exitStatus and currTransfer, which the transfer loops check right after each call.
 * closeXM1K swaps the framing wrappers out for the raw port streams.
 */
package legacy.smart.hhr.connection.serial;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.logging.Level;

import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

public class HHRXModem1K {

    /**
     * logMsg drops any message below this level, so the FINE and FINER traces print nothing while
     * it stays INFO.
     */
    private static final Level XM1K_LOG_LEVEL = Level.INFO;

    /**
     * Shared by both directions: reset at the start of xmodem_tx and xmodem_rx, filled in by
     * xputblock and xgetblock, and printed in most log lines.
     */
    Transfer currTransfer;

    /**
     * Counters for one transfer and for the block in flight; toString formats them for the log
     * lines.
     */
    public class Transfer {
        boolean tx;

        int bytesCount;
        int bytesTotal;

        int blocksCount;

        /**
         * On send this is the next block number, starting at 1 and not wrapped; on receive it is
         * the received byte masked to 0..255.
         */
        int blockN;
        int blockInvN;
        int blockBytesCnt;
        int blockSize;
        int blockCrc;
        int blockRxCrc;

        public Transfer() {
            Reset();
        }

        void Reset() {
            tx = false;
            bytesCount = 0;
            bytesTotal = 0;
            blocksCount = 0;

            ResetBlock();
        }

        /**
         * Runs before each block is sent or read, so after a failed read only the fields reached
         * so far are non-zero.
         */
        void ResetBlock() {
            blockN = 0;
            blockInvN = 0;
            blockBytesCnt = 0;
            blockSize = 0;
            blockCrc = 0;
            blockRxCrc = 0;
        }

        @Override
        public String toString() {
            return String.format("bytes:%07d/%07d,blockN:%03d(inv:%03d,total:%04d),blockByte:%04d/%04d,crc:%d(rx:%d)",
                        bytesCount, bytesTotal, blockN, blockInvN, blocksCount, blockBytesCnt, blockSize, blockCrc, blockRxCrc);
        }
    }

    /**
     * Starts from getSafeMonitor(null) until setMonitor supplies another one; xputblock and
     * xgetblock report block numbers to it.
     */
    ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);
    /**
     * Raw port streams; every protocol helper reads and writes these directly and does not go
     * through the in/out wrappers.
     */
    InputStream portInputStream = null;
    OutputStream portOuputStream = null;

    /**
     * The streams handed to callers; they start as the framing wrappers and are replaced by the
     * raw port streams in closeXM1K.
     */
    OutputStream out; //write()
    InputStream in;   //read()


    final int NAK  = 0x15;
    final int ACK  = 0x06;
    final int SOH  = 0x01;   /* start of header */
    final int STX  = 0x02;

    final int EOT  = 0x04;   /* end of transmission */
    final int CAN  = 0x18;   /* CAN character */

    /**
     * Result codes kept in exitStatus; xgetchar sets only GOODNEWS or TIMEOUT_ERROR, and the
     * transfer loops return the others.
     */
    final int BADNEWS = -1;
    final int GOODNEWS = 0;
    final int TIMEOUT_ERROR = 1;
    final int CRC_ERROR = 2;
    final int INVBLOCK_ERROR = 3;
    final int NO_SOHSTX_ERROR = 4;
    final int MISSED_BLOCK_ERROR = 5;
    final int SPURIOUSCHAR_ERROR = 6;
    final int RETRY_ERROR = 7;

    /**
     * Per-byte timeout inside a block and the wait used while draining a failed block.
     */
    final int WAIT_PERIOD_MS = 200;

    /**
     * Chooses the SOH or STX header and the padding size on send; on receive the header of each
     * incoming block decides the size instead.
     */
    int BLOCKSIZE = 128;

    final int IDLE_RX      = 0;
    final int IDLE_TX      = 1;
    final int PKT_RX       = 2;
    final int PKT_TX       = 3;
    final int START_PKT_TX = 4;
    final int START_PKT_RX = 5;
    final int NAK_PKT_RX   = 6;
    final int ABORT_PROT   = 7;

    /**
     * Only the receive loop branches on this state; the sender just records it.
     */
    int protocolStatus = IDLE_TX;

    /**
     * Overwritten by every xgetchar call, so callers must test it before making the next read.
     */
    int exitStatus = GOODNEWS;

    public HHRXModem1K(InputStream portInputStream, OutputStream portOuputStream) {
        BLOCKSIZE = 128;
        this.portInputStream = portInputStream;
        this.portOuputStream = portOuputStream;

        this.in = new XModem1kInputStream(portInputStream);
        this.out = new XModem1kOutputStream(portOuputStream);

        currTransfer = new Transfer();
    }

    /**
     * Only the key "BLOCKSIZE" is handled: "1024" selects 1K blocks and any other value selects
     * 128. Call it before writing, since flush reads BLOCKSIZE when padding and xmodem_tx sizes
     * its block buffer from it. It always returns null, and a null key throws
     * NullPointerException.
     */
    public String setProperty(String _key, String _value) {
        if (_key.equals("BLOCKSIZE")) {
            if (_value.equals("1024")) {
                this.BLOCKSIZE = 1024;
            } else {
                this.BLOCKSIZE = 128;
            }
        }
        return null;
    }

    public void setMonitor(ProgressMonitorInterface _monitor){
        this.monitor = SafeMonitor.getSafeMonitor(_monitor);
    }

    public void open() throws Exception {
    }

    /**
     * Discards port bytes already waiting, clears any decoded data still buffered, then points in
     * and out at the raw port streams so later traffic goes unframed.
     */
    public void closeXM1K() throws Exception {
        xEmptyRxBuf(WAIT_PERIOD_MS);
        this.in.reset();
        this.in = this.portInputStream;
        this.out = this.portOuputStream;
    }

    /**
     * Only drains waiting port bytes; the streams stay open.
     */
    public void close() throws Exception {
        xEmptyRxBuf(WAIT_PERIOD_MS);
    }

    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    public InputStream getInputStream() throws IOException {
        return in;
    }

    /**
     * Adds a carriage return and writes each char's low 8 bits. Through the framing wrapper the
     * flush sends the whole command as one transfer, so "AB" goes out as 3 bytes padded with zeros
     * to one 128-byte block.
     */
    public void send(String cmd) throws Exception {
        char [] bufOut = (cmd + "\r").toCharArray();

        for (int i = 0; i < bufOut.length; i++) {
            this.out.write(bufOut[i]);
        }
        this.out.flush();
    }


    /**
     * The first read through the wrapper runs a receive, and available then counts the decoded
     * bytes still left. The loop stops once one byte or fewer remains, and that last byte is read
     * and dropped. With a 128-byte payload, 127 bytes are returned and the 128th is discarded.
     */
    public ByteArrayOutputStream receive() throws Exception {
        int ch;
        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();

        do {
            ch = this.in.read();
            dataOutputStream.write(ch);
        } while(this.in.available() > 1);

        in.read();

        return dataOutputStream;
    }

/*-----------------------------------------------------------------------------------------
*/
    int xgetchar(int toMs) throws IOException{
        int ch = 0;
        boolean exit = false;

        int timeBaseMs = 10;
        int timeout = toMs / timeBaseMs;

        while (exit == false) {
            if (portInputStream.available() > 0) {
                ch = portInputStream.read();
                exitStatus = GOODNEWS;
                exit = true;
            } else {
                ch = BADNEWS;                /* 0xFFFFFFFF */
                exitStatus = TIMEOUT_ERROR;
                try {
                    Thread.sleep(timeBaseMs);

                } catch (InterruptedException ex) {
                    logMsg(SEVERE, "[xgetchar] Exception: " + ex.getMessage());
                    ex.printStackTrace(System.out);
                }
                if (timeout-- == 0) {
                    exit = true;
                }
            }
        }
        return (ch);
    }

    /**
     * Keeps reading while more bytes wait, so it returns the last byte of a burst and drops the
     * earlier ones; with no input it returns the timeout result of one xgetchar.
     */
    int xgetcharWhileEmptyBuf(int toMs) throws IOException {
        int ch = 0;

        do {
            ch = xgetchar(toMs);
        } while(portInputStream.available() > 0 );

        return ch;
    }

    /**
     * Reads only bytes that are already available, so it returns at once on a quiet line and never
     * waits for late bytes; each dropped byte is logged.
     */
    void xEmptyRxBuf(int toMs) throws IOException {
        while (portInputStream.available() > 0) {
            char c = (char)xgetchar(toMs);
            logMsg(WARNING, "Warning received buffer: unexpected char " + c + " ["+currTransfer+"]");
        }
    }

    /**
     * OutputStream.write(int) sends only the low 8 bits, which xputblock relies on for block
     * numbers above 255 and for the two CRC bytes. Nothing here flushes the port stream.
     */
    void xputchar(int ch) throws IOException {
        portOuputStream.write(ch);
    }

    void xputCONTROLchar(int ch) throws IOException {
        portOuputStream.write(ch);
    }

/*-----------------------------------------------------------------------------------------
*/
    int calcCRC(byte[] ptr, int count) {
        int crc, i;

        crc = 0;
        for (int j=0; j<count; j++) {
            crc = crc ^ ptr[j] << 8;
            for (i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
        }
        crc = crc & 0xFFFF;
        return (crc);
    }

/*-----------------------------------------------------------------------------------------
*  1- Send Block // Line-Send_Blk
*/

    void xputblock(byte[] data, int blockN, boolean sendCrc) throws IOException {

        int crc = 0;

        monitor.setCurrent("tx",  blockN );

        xputchar(BLOCKSIZE == 1024 ? STX: SOH);
        xputchar(blockN);
        xputchar(0xFF-blockN);

        portOuputStream.write(data);
        // Bytes the receiver sent while the data went out are discarded here, before the trailer,
        // so they cannot be taken as the reply to this block.
        xEmptyRxBuf(WAIT_PERIOD_MS);

        if (sendCrc) {
            crc = calcCRC(data, BLOCKSIZE);
            xputchar(crc >> 8);
            xputchar(crc);
        }

        currTransfer.ResetBlock();

        currTransfer.blockSize = BLOCKSIZE;
        currTransfer.blockBytesCnt = BLOCKSIZE;
        currTransfer.blockN = blockN;
        currTransfer.blockInvN = 0xFF-blockN;
        currTransfer.blockCrc = crc;

        logMsg(FINE, "[xputblock] Tx block [" + currTransfer + "]");
    }


/*-----------------------------------------------------------------------------------------
* 2- Get Block // Line-Receive_Next
*/
    int xgetblock(byte[] block, int size) throws IOException {
        int currChar;
        int i;

        currTransfer.ResetBlock();

        currTransfer.blockSize = size;

        exitStatus = -1;
        currTransfer.blockN = xgetchar(WAIT_PERIOD_MS) & 0xff;
        if (exitStatus != GOODNEWS) {
            logMsg(WARNING, String.format("[xgetblock] Error reading block n. [%s]", currTransfer));
            return -1;
        }

        currTransfer.blockInvN = xgetchar(WAIT_PERIOD_MS) & 0xff;
        if (exitStatus != GOODNEWS) {
            logMsg(WARNING, String.format("[xgetblock] Error reading inv. block n. [%s]", currTransfer));
            return -1;
        }

        for (i=0;i<size;i++) {
            currChar = xgetchar(WAIT_PERIOD_MS);
            if (exitStatus != GOODNEWS) {
                logMsg(WARNING, String.format("[xgetblock] Error reading %d-th data [%s]", i, currTransfer));
                return -1;
            }
            block[i] = (byte) currChar;
            currTransfer.blockBytesCnt ++;

        }

        //Get MSB CRC
        currChar = xgetchar(WAIT_PERIOD_MS);
        if (exitStatus != GOODNEWS) {
            logMsg(WARNING, String.format("[xgetblock] Error reading CRC1 [%s]", currTransfer));
            return -1;
        }
        currTransfer.blockRxCrc = ((currChar << 8)  & 0xff00);
        //Get LSB CRC

        currChar = xgetchar(WAIT_PERIOD_MS);
        if (exitStatus != GOODNEWS) {
            logMsg(WARNING, String.format("[xgetblock] Error reading CRC2 [%s]", currTransfer));
            return -1;
        }
        currTransfer.blockRxCrc += (currChar & 0xff);

        currTransfer.blockCrc = calcCRC(block, size);

        // Block 1 must arrive with complement 0xFE, since ~0xFE & 0xFF is 1.
        if (((~currTransfer.blockInvN) & 0xff) != currTransfer.blockN) {
            logMsg(WARNING, String.format("[xgetblock] Error INVBLOCK_ERROR [%s]", currTransfer));
            exitStatus = INVBLOCK_ERROR;
            return -1;
        }


        if (currTransfer.blockCrc != currTransfer.blockRxCrc) {
            logMsg(WARNING, String.format("[xgetblock] Error CRC_ERROR [%s]", currTransfer));
            exitStatus = CRC_ERROR;
            return -1;
        }

        exitStatus = GOODNEWS;
        monitor.setCurrent("rx",  currTransfer.blockN );
        logMsg(FINE, String.format("[xgetblock] Rx block [%s]", currTransfer));

        return currTransfer.blockN;
    }

/*-----------------------------------------------------------------------------------------
* 3- xmodem_tx // BroadcastMessage_OneMessage
*/
    int xmodem_tx(byte buf[], int size) throws IOException {
        int last_char = 0;
        int cnt=0, retrycnt;
        int offset=0;
        int nchar;
        int c;
        int nAckSent;

        boolean sendAck = true;
        boolean block_tx = true;

        byte[] blockBuffer = new byte[BLOCKSIZE];

        currTransfer.Reset();
        currTransfer.tx = true;
        currTransfer.blockSize = BLOCKSIZE;
        currTransfer.blockN = 1;

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
        // offset is 0 here, so this loads the first block.
        byteArrayInputStream.read(blockBuffer, offset, offset+ currTransfer.blockSize);

        logMsg(Level.INFO, "[xmodem_rx] Tx start...");

        c = 0;
        nchar = 0;
        // Each pass waits up to four 3-second reads and sends an ACK after every silent one. Every
        // byte received counts toward the limit of 50, including the final 'C' or NAK.
        do {
            nAckSent = 4;
            while (nAckSent-- > 0) {                                         // Aspetto l'ack
                c = xgetcharWhileEmptyBuf(3000);                             //   xgetchar
                if (exitStatus == GOODNEWS) {
                    break;
                }

                logMsg(FINE, "[xmodem_tx] Send ACK");
                xputCONTROLchar(ACK);                                        // mando ACK
            }
            if (exitStatus != GOODNEWS) {
                logMsg(WARNING, "[xmodem_tx] Error (timeout) - 'C' Not received");
                return(RETRY_ERROR);
            }

            if (++nchar >= 50) {
                logMsg(WARNING, "[xmodem_tx] Error (abort) - Wait for 'C', read " + nchar + " char unexpected");
                return (RETRY_ERROR);
            }
        } while(c != 'C' && c != NAK && nchar < 50);


        switch(c) {  // elaboro il c ricevuto

            case 'C':   // 67 - Carattere grezzo ASCII che viene mandato dal modem master
                        // per sapere se il modem slave e' in grado di ricevere
                sendAck = true;
                protocolStatus = PKT_TX;
                break;
            // A NAK start clears sendAck, and xputblock then omits the CRC trailer.
            case NAK:   // 0x15 0x06 o -1 il master risponde se puo' ricevere o RIPETE
                sendAck = false;
                protocolStatus = PKT_TX;
                break;
            default:
                break;
        }

        retrycnt = 0;
        while (size > 0) {
            if (block_tx) {
                xputblock(blockBuffer, currTransfer.blockN, sendAck); // Send_Blk
            }
            c = xgetchar(12000);                                 // Aspetto la risposta

            // last_char is never cleared, so once one CAN has arrived, any later CAN ends the
            // transfer.
            if (exitStatus != GOODNEWS || ((c == CAN) && (last_char == CAN))) {
                logMsg(WARNING, "[xmodem_tx] Error (timeout) - ACK not received on putblock [" + currTransfer + "]");
                return (RETRY_ERROR);
            }

            block_tx = false;
            switch(c) {
                case NAK:      // 0x15
                    logMsg(FINER, "[xmodem_tx] Rx NAK [" + currTransfer + "]");

                    block_tx = true;
                    // cnt is never reset, so this counts NAKs over the whole transfer, not only
                    // for the current block.
                    if (++cnt >= 10) {
                        logMsg(WARNING, "[xmodem_tx] Rx ABORT [" + currTransfer + "]");
                        return(RETRY_ERROR);
                    }
                    break;
                case ACK:                       // 0x06
                    logMsg(FINER, "[xmodem_tx] Rx ACK [" + currTransfer + "]");

                    block_tx = true;
                    offset += currTransfer.blockSize;
                    size   -= currTransfer.blockSize;

                    if (size > 0) {
                        byteArrayInputStream.read(blockBuffer, 0, currTransfer.blockSize);
                    }

                    currTransfer.blockN ++;

                    currTransfer.blocksCount ++;
                    if ((currTransfer.blocksCount % 100) == 0) {
                        logMsg(Level.INFO, "[xmodem_rx] Tx in progress [" + currTransfer + "]");
                    }
                    retrycnt = 0;
                    break;

                // A first CAN does not resend the block; the loop waits another 12 seconds for a
                // reply.
                case CAN:      // 0x18
                    logMsg(FINER, "[xmodem_tx] Rx CAN [" + currTransfer + "]");
                    last_char = CAN;
                    break;

                default:
                    block_tx = true;
                    logMsg(WARNING, "[xmodem_tx] Warning - Rx unexpect char '" + c + "' [" + currTransfer + "]");
                    break;
            }

            // ACK sets retrycnt to 0, and this increment makes it 1. The 21st reply in a row that
            // is not an ACK then fails the test and returns -1.
            if (retrycnt++ > 20) {
                logMsg(WARNING, "[xmodem_tx] Error - Retry exceeded [" + currTransfer + ",retry:" + retrycnt + "]");
                return(-1);
            }
        }

        nchar = 0;
        // Any reply other than ACK triggers another EOT, up to 20 replies; silence for 10 seconds
        // fails at once.
        do {
            xputCONTROLchar(EOT);
            c = xgetchar(10000);
            if (exitStatus != GOODNEWS) {
                logMsg(WARNING, "[xmodem_tx] Error - Timeout EOT: ACK not received [" + currTransfer + "]");
                return(RETRY_ERROR);
            }

            if (++nchar >= 20) {
                logMsg(WARNING, "[xmodem_tx] Error (abort) - Wait for ACK on EOT, read " + nchar + " char unexpected [" + currTransfer + "]");
                return (RETRY_ERROR);
            }
        } while(c != ACK && nchar < 20);

        logMsg(INFO, "[xmodem_rx] Tx completed [" + currTransfer +"]");

        protocolStatus = IDLE_RX;

        return(GOODNEWS);
    }

/*-----------------------------------------------------------------------------------------
* 4- xmodem_RX // BrodcastSend
*/
    int xmodem_rx(ByteArrayOutputStream outputStream) throws IOException {
        int c;
        int MAX_RETRY_SOH_READ = 10;
        int MAX_CHARS_SOH_READ = 2100;
        int j;
        int blockNumber;
        int retry;
        int nchar, nblock;


        currTransfer.Reset();
        currTransfer.tx = false;

        logMsg(INFO, "[xmodem_rx] Rx start...");

        protocolStatus = IDLE_RX;

        c = 0;
        retry = 0;
        nchar = 0;
        while(c != 1 && c != 2) { // SOH or STX
            if (protocolStatus == ABORT_PROT) {
                break;
            }

            logMsg(FINE, "xmodem_rx - Tx 'C'");

            xputCONTROLchar('C');

            c = xgetchar(3000);
            if (exitStatus == TIMEOUT_ERROR) {
                retry ++;
            } else if (c != 1 && c != 2) {
                nchar ++;
            }

            if (retry >= MAX_RETRY_SOH_READ || nchar >= MAX_CHARS_SOH_READ) {
                logMsg(WARNING, "[xmodem_rx] Error (abort) - Wait for SOH STX on C, read " + nchar + " char unexpected and " + retry + " times");
                protocolStatus = ABORT_PROT;
            }
        }

        if (protocolStatus == ABORT_PROT) {
            return ABORT_PROT;
        }

        protocolStatus = START_PKT_RX;
        nblock = 1;
        retry = 0;

        int blockSize;
        // Sized for the larger block, so either header size fits.
        byte[] buffer = new byte[1024];

        switch (c) {
            case SOH: {
                blockSize = 128;
                break;
            }
            default: {
                blockSize = 1024;
                break;
            }
        }

        currTransfer.blockSize = blockSize;

        do {
            if (retry++ > 100) {
                logMsg(WARNING, "[xmodem_rx] Error (abort) -  ABORT - getBlock timeout after " + retry + " times");
                return(ABORT_PROT);
            }

            blockNumber = xgetblock(buffer, blockSize);

            // Accepted block: nblock wraps to 0 after 255, matching the sender's 8-bit block
            // number. Padding bytes count in bytesCount too.
            if ((blockNumber == nblock) && (exitStatus == GOODNEWS)) {
                outputStream.write(buffer, 0, blockSize);
                nblock = (nblock + 1) & 0xFF;
                currTransfer.bytesCount += blockSize;

                currTransfer.blocksCount ++;
                if ((currTransfer.blocksCount % 100) == 0){
                    logMsg(INFO, "[xmodem_rx] Rx in progress [" + currTransfer + "]");
                }

                logMsg(Level.FINER, "[xmodem_rx] Tx ACK");
                xputCONTROLchar(ACK);
                protocolStatus = PKT_RX;
            } else if (exitStatus != GOODNEWS) {
                // After a bad frame, bytes are read until 200 ms of silence so the leftover of
                // that frame is gone before the NAK asks for a resend.
                do { // Empty buffer
                    xgetchar(WAIT_PERIOD_MS);
                } while(exitStatus == GOODNEWS);
                logMsg(Level.FINER, "[xmodem_rx] Tx NAK");
                xputCONTROLchar(NAK);
                protocolStatus = NAK_PKT_RX;
            } else {
                // A valid block numbered at or above the expected one ends the transfer with ten
                // CANs. A lower one is taken as a repeat whose ACK was lost and is ACKed without
                // storing: expecting 5, a block 4 is acknowledged and dropped.
                if (blockNumber >= nblock) {
                    logMsg(FINER, "[xmodem_rx] Tx CAN");
                    for(j = 0; j < 10; j++) {
                        xputCONTROLchar(CAN);
                    }
                    logMsg(WARNING, "[xmodem_rx] ABORT - Rx 2 CAN");
                    return (ABORT_PROT);
                }
                logMsg(Level.FINER, "[xmodem_rx] Tx ACK");
                xputCONTROLchar(ACK);
                protocolStatus = PKT_RX;
            }

            nchar = 0;
            retry = 0;

            // wait for the next SOH, STX or EOT, skipping any other char
            if (protocolStatus == PKT_RX) {
                do {
                    c = xgetchar(1000);
                    nchar ++;
                    if (exitStatus != GOODNEWS) {
                        logMsg(Level.FINER, "[xmodem_rx] Tx NAK");
                        xputCONTROLchar(NAK);
                        retry++;
                    }

                    if (retry > 10 || nchar >= 2100) {
                        logMsg(WARNING, "[xmodem_rx] Error - Reader does not respond after 10 times");
                        return (ABORT_PROT);
                    }
                } while (exitStatus != GOODNEWS || (c != SOH && c != STX && c != EOT && nchar < 2100));
            } else if (protocolStatus == NAK_PKT_RX) {
                do {
                    c = xgetchar(1000);
                    nchar ++;
                    if (exitStatus != GOODNEWS) {
                        logMsg(Level.FINER, "[xmodem_rx] Tx NAK");
                        xputCONTROLchar(NAK);
                        retry++;
                    }

                    if (retry > 10 || nchar >= 2100) {
                        logMsg(WARNING, "[xmodem_rx] Error (abort) - Reader does not respond after 10 times");
                        return (ABORT_PROT);
                    }
                } while (exitStatus != GOODNEWS || (c != SOH && c != STX && c != EOT && nchar < 2100));
            }

            // The block size is taken from each header, so 128- and 1024-byte blocks may be mixed
            // within one transfer.
            switch (c) {
                case SOH: {
                    blockSize = 128;
                    protocolStatus = START_PKT_RX;
                    break;
                }
                case STX: {
                    blockSize = 1024;
                    protocolStatus = START_PKT_RX;
                    break;
                }
                case EOT: {
                    xputCONTROLchar(ACK);
                    protocolStatus = IDLE_TX;
                    break;
                }

                default: {
                    logMsg(WARNING, "[xmodem_rx] Error - Unexpected Characher: I'm waiting for SOH, STX, EOT");
                    return (SPURIOUSCHAR_ERROR);
                }
            }
        } while(c != EOT);

        logMsg(INFO, "[xmodem_rx] Rx completed [" + currTransfer + "]");
        exitStatus = GOODNEWS;

        return(GOODNEWS);
     }

/*----------------------------------------------------------------------------------------------------*/
    class XModem1kInputStream extends InputStream {
        InputStream in;
        Integer len = BLOCKSIZE;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte [] buf = null;
        int bufLen = 0;
        int offset = 0;

        public XModem1kInputStream(InputStream _in) {
            in = _in;
        }

        @Override
        public int available() throws IOException {
            return bufLen - offset;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        @Override
        public void mark(int readlimit) {
            in.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return in.markSupported();
        }

        @Override
        public int read() throws IOException {
            if (available() == 0) {
                byteArrayOutputStream.reset();
                // A failed transfer throws IOException with a localized message, leaving the
                // status code in exitStatus.
                exitStatus = xmodem_rx(byteArrayOutputStream);
                if (exitStatus != GOODNEWS) {
                    logMsg(WARNING, "####RX the status is " + exitStatus + "##");
                    System.out.println("- TIMEOUT_ERROR      = 1\n" +
                            "- CRC_ERROR          = 2\n" +
                            "- INVBLOCK_ERROR     = 3\n" +
                            "- NO_SOHSTX_ERROR    = 4\n" +
                            "- MISSED_BLOCK_ERROR = 5\n" +
                            "- SPURIOUSCHAR_ERROR = 6\n" +
                            "- RETRY_ERROR        = 7");

                    throw new IOException(LRes.getString("CAPTURE_IMAGE_INTERFACE_ERROR"));
                }
                buf = byteArrayOutputStream.toByteArray();
                bufLen = buf.length;
                offset = 0;
            }

            return buf[offset++] & 0xff;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return in.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

        /**
         * Ignores mark semantics and drops the buffered payload, so the next read starts a new
         * transfer.
         */
        @Override
        public void reset() throws IOException {
            logMsg(WARNING, "XModem1kInputStream reset");
            byteArrayOutputStream.reset();
            bufLen = 0;
            offset = 0;
        }

        @Override
        public long skip(long n) throws IOException {
            return in.skip(n);
        }
    }

    /*----------------------------------------------------------------------------------------------------*/
    class  XModem1kOutputStream extends OutputStream {
        OutputStream out;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int offset=0;

        public XModem1kOutputStream(OutputStream _out) {
            out = _out;
        }

        @Override
        public void write(int b) throws IOException {
            byteArrayOutputStream.write(b);
            offset ++;
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);

        }

        /**
         * The bounds checks follow the OutputStream contract; (off + len) < 0 catches int
         * overflow.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if ((off < 0) || (off > b.length) || (len < 0) ||
                    ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            for (int i = 0 ; i < len ; i++) {
                write(b[off + i]);
            }
        }

        /**
         * Pads with zeros up to the next block multiple, even when the data already fills whole
         * blocks. With 128-byte blocks, 200 bytes gain 56 for 256 in total, 256 bytes gain 128,
         * and an empty buffer is sent as one zero block. reset runs only after success, so after a
         * failure the buffered bytes and their padding stay queued for the next flush.
         */
        @Override
        public void flush() throws IOException {
            try {
                byteArrayOutputStream.write(new byte[BLOCKSIZE - (byteArrayOutputStream.size() % BLOCKSIZE)]);
                exitStatus = xmodem_tx(byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size());
            } catch (IOException ex) {
                ex.printStackTrace(System.out);
                exitStatus = BADNEWS;
            }

            if(exitStatus!=GOODNEWS) {
                logMsg(WARNING, "status " + exitStatus);
                logMsg(WARNING, "##TX the status is BADNEWS ##");
                throw new IOException("XModem1K.write()->BADNEWS");
            }
            reset();
        }

        @Override
        public void close() throws IOException {
        }

        void reset() {
            byteArrayOutputStream.reset();
            offset=0;
        }
    }

    /**
     * Prints a timestamped line to standard output for messages at or above XM1K_LOG_LEVEL.
     */
    private static void logMsg(Level level, String msg) {
        if (level.intValue() < XM1K_LOG_LEVEL.intValue()) {
            return;
        }

        System.out.println(LocalDateTime.now().toString() + " - XModem - " + msg);
    }
}
