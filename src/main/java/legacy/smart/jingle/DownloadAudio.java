/*
 * Drives the upload of a WAV file to the device as a step-by-step state machine. Each call to go()
 * performs one exchange and returns the new status, and callers repeat the call until it returns
 * error or end. The upload opens with $JL (download) or $JH (pre-hear), then sends the file name,
 * then the WAV header in 128-byte chunks, then the audio data in 128-byte chunks, and finally an
 * end packet. Every packet is built by JingleProtocol and must be acknowledged through
 * parseResponse before the next state is chosen. The package ID alternates between 0 and 1 from
 * one packet to the next.
 */
package legacy.smart.jingle;

import java.io.File;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.ByteArrayBuilder;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;

public class DownloadAudio {

    /**
     * These are the status values returned by go(). Values 0 to 5 are steps; error and end are
     * terminal.
     */
    public final static int to_start = 0;
    public final static int send_waveFilename = 1;
    public final static int send_waveader = 2;
    public final static int send_wavdata = 3;
    public final static int send_wavend = 4;
    public final static int send_chunkAme = 5;
    public final static int error = -1;
    public final static int end = 100;
    /**
     * Package types are passed to formatMessageByte as the type byte.
     */
    private final static byte WavFileName = 0x00;
    private final static byte WavFileHeader = 0x01;
    private final static byte WavFileData = 0x02;
    private final static byte HostEnd = 0x03;
    /**
     * This is the length of the current chunk: 128, except for the last chunk of the header or of
     * the data.
     */
    private int sizeChunk;
    /**
     * This is the offset into fileWav.fileContent of the next byte to send. It runs straight from
     * the header into the data without resetting.
     */
    private int wafeOffset = 0;
    private String response;
    /**
     * The file name packet goes out with ID 0. Each later packet flips the ID before it is sent.
     */
    private byte packageID;
    public String errorMessage;
    /**
     * Describes the current step for display next to errorMessage.
     */
    public String faseMessage;
    private final FileWav fileWav;
    private final Connection connection;
    private final JingleProtocol jProt;
    private int status = 0;
    private byte[] bbMessage;
    private byte[] responseBuffer;
    private String fileName;
    private boolean download = true;
    private boolean ame = false;
    private String sapName;
    private int ameCounter = 0;
    public int errorNum = 0;
    /**
     * Set for NAK codes 1, 3, 4 and 5: size, sample rate, channel count and bits per sample.
     */
    public boolean repeatSox = false;

    /**
     * FileWav reads the whole file and works out headerSize before any step runs.
     */
    public DownloadAudio(JingleProtocol jProt, Connection connection, String fileName, File file) throws Exception {
        fileWav = new FileWav(file);
        this.connection = connection;
        status = to_start;
        this.jProt = jProt;
        this.fileName = fileName;
        packageID = 0x00;
    }

    /**
     * Chooses between $JL and $JH. It only has an effect when called before the first go().
     */
    public void setDownload(boolean _download) {
        download = _download;
    }

    /**
     * Returns true only for an ACK. On a NAK, it stores the code from buf[4] in errorNum and its
     * text in errorMessage.
     */
    private boolean parseResponse(byte[] buf) {
        if (buf.length < 2) {
            errorMessage = "No response";
            return false;
        }
        // Byte 2 of the reply holds its kind: 0x15 means NAK and 0x06 means ACK. Any other value
        // is treated as an invalid reply.
        if (buf[2] == (byte) 0x15) { //NAK
            errorNum = buf[4];
            switch (buf[4]) {
                case (byte) 0x01:
                    repeatSox = true;
                    errorMessage = "File size exceed Space";
                    break;
                case (byte) 0x02:
                    errorMessage = "Invalid Wav File Header";
                    break;
                case (byte) 0x03:
                    repeatSox = true;
                    errorMessage = "Sample Rate Not Support";
                    break;
                case (byte) 0x04:
                    repeatSox = true;
                    errorMessage = "Channel not Support";
                    break;
                case (byte) 0x05:
                    repeatSox = true;
                    errorMessage = "bit Persample not Support";
                    break;
                case (byte) 0x06:
                    errorMessage = "Can not Store in Flash";
                    break;
                case (byte) 0x07:
                    errorMessage = "Check Sum failed";
                    break;
                case (byte) 0x08:
                    errorMessage = "Not Expected Pakage ID";
                    break;
                case (byte) 0x09:
                    errorMessage = "Invalid Package Type";
                    break;
                case (byte) 0x0A:
                    errorMessage = "Invalid Package Len";
                    break;
                case (byte) 0x0B:
                    errorMessage = "Invalid filename Len";
                    break;
                default:
                    errorMessage = "Unknown error";
            }
            // Dumps the NAK reply as hex on standard output. Negative bytes print sign-extended,
            // for example FFFFFF80.
            for (int i = 0; i < buf.length; i++) {
                byte b = buf[i];
                System.out.print(Integer.toHexString(b).toUpperCase() + " ");
            }
            return false;
        }
        if (buf[2] == (byte) 0x06) { //ACK
            return true;
        }
        errorMessage = "Respone Invalid";
        return false;
    }

    private void printMsg(byte[] _bbMessage) {
    }

    /**
     * Performs exactly one exchange for the current status and returns the status that follows. An
     * error reply is not retried, so the caller must start over with a new instance.
     */
    public int go() throws Exception {

        switch (status) {
            case to_start:
                if (fileWav.headerSize < 0) {
                    faseMessage = "Start Download Jingle";
                    errorMessage = "Invalid wave header";
                    status = error;
                    return status;
                }
                String cmd = download ? "$JL" : "$JH";
                faseMessage = download ? "Start Download Jingle" : "Start Pre Hear Jingle";
                // The device must answer with a reply starting "$>" before the file name is sent.
                response = connection.sendReceive(cmd);
                if (response.startsWith("$>")) {
                    status = send_waveFilename;
                } else {
                    errorMessage = "Feature not yet support";
                    status = error;
                }
                break;
            case send_waveFilename:
                faseMessage = "Send Wave File Name";
                // Names longer than 26 characters are shortened. Every occurrence of "." plus the
                // extension is removed, the rest is cut to 22 characters, and the extension is
                // added back. With a "wav" extension, this gives 22 + 4 = 26 characters.
                if (fileName.length() > 26) {
                    String ext = "." + FileUtil.getExtensionN(fileName);
                    fileName = StringUtils.replace(fileName, ext, "");
                    fileName = fileName.substring(0, 22);
                    fileName = fileName + ext;

                }
                // getBytes uses the platform default charset.
                byte[] Paylod = fileName.getBytes();
                bbMessage = jProt.formatMessageByte(WavFileName, packageID, Paylod, 0, Paylod.length);
                printMsg(bbMessage);
                connection.sendBytes(bbMessage);
                responseBuffer = connection.receiveJ();
                if (parseResponse(responseBuffer)) {
                    status = send_waveader;
                } else {
                    status = error;
                }

                break;
            case send_waveader:
                packageID = packageID == (byte) 0x00 ? (byte) 0x01 : (byte) 0x00;
                sizeChunk = 128;
                // The last header chunk is trimmed to end at headerSize. With headerSize 44, one
                // 44-byte chunk is sent and the next step is data at offset 44. With headerSize
                // 256, two full chunks are followed by a zero-length header packet.
                if ((wafeOffset + sizeChunk) > fileWav.headerSize) {
                    sizeChunk = fileWav.headerSize - wafeOffset;
                }
                // Progress is shown against the whole file length, not against headerSize.
                faseMessage = "Send Wave Header [" + JpUtil.formatN(wafeOffset)
                        + "/" + JpUtil.formatN(fileWav.fileContent.length) + "]";
                bbMessage = jProt.formatMessageByte(WavFileHeader, packageID, fileWav.fileContent, wafeOffset, sizeChunk);
                printMsg(bbMessage);
                connection.sendBytes(bbMessage);
                responseBuffer = connection.receiveJ();
                if (parseResponse(responseBuffer)) {
                    // A full chunk means more header may follow, and a short one moves on to the
                    // data. The offset advances only after an ACK.
                    if (sizeChunk == 128) {
                        status = send_waveader;
                    } else {
                        status = send_wavdata;
                    }
                    wafeOffset += sizeChunk;
                } else {
                    status = error;
                }
                break;
            case send_wavdata:
                packageID = packageID == (byte) 0x00 ? (byte) 0x01 : (byte) 0x00;
                sizeChunk = 128;
                // The last data chunk is trimmed to the end of the file.
                if ((wafeOffset + sizeChunk) > fileWav.fileContent.length) {
                    sizeChunk = fileWav.fileContent.length - wafeOffset;
                }
                faseMessage = "Send Wave Data [" + JpUtil.formatN(wafeOffset)
                        + "/" + JpUtil.formatN(fileWav.fileContent.length) + "]";
                bbMessage = jProt.formatMessageByte(WavFileData, packageID, fileWav.fileContent, wafeOffset, sizeChunk);
                printMsg(bbMessage);
                connection.sendBytes(bbMessage);
                responseBuffer = connection.receiveJ();
                if (parseResponse(responseBuffer)) {
                    // Only full chunks advance the offset. A short or zero-length chunk leads to
                    // the end packet, so a file whose data ends on a 128-byte boundary sends one
                    // empty data packet.
                    if (sizeChunk == 128) {
                        status = send_wavdata;
                        wafeOffset += sizeChunk;
                    } else {
                        status = send_wavend;
                    }
                } else {
                    status = error;
                }
                break;
            case send_wavend:
                packageID = packageID == (byte) 0x00 ? (byte) 0x01 : (byte) 0x00;

                faseMessage = "End Send Wave Data";
                // The end packet carries no payload, so the offset and buffer are ignored.
                bbMessage = jProt.formatMessageByte(HostEnd, packageID, fileWav.fileContent, 0, 0);
                printMsg(bbMessage);
                connection.sendBytes(bbMessage);
                responseBuffer = connection.receiveJ();
                if (parseResponse(responseBuffer)) {
                    status = end;
                    faseMessage = " has been succesfully downloaded";
                } else {
                    status = error;
                    faseMessage = "End Send Wave Data";
                }
                break;
            case send_chunkAme:
                packageID = packageID == (byte) 0x00 ? (byte) 0x01 : (byte) 0x00;
                faseMessage = "Send Wave Header AME]";
                // Builds 'a', 'm', 'e', the name cut to 15 characters, one append(0) for each
                // missing name byte, and the low byte of ameCounter. It is sent as a header-type
                // packet, after which the upload continues with data.
                ByteArrayBuilder chunkAme = new ByteArrayBuilder();
                chunkAme.append((byte) 'a');
                chunkAme.append((byte) 'm');
                chunkAme.append((byte) 'e');
                sapName = sapName.length() > 15 ? sapName.substring(0, 15) : sapName;
                chunkAme.append(sapName.getBytes());
                for (int i = 0; i < 15 - sapName.getBytes().length; i++) {
                    chunkAme.append(0);
                }

                chunkAme.append((byte) ameCounter);
                System.out.println("sapName: " + sapName);
                System.out.println("ameCounter: " + ameCounter);
                bbMessage = jProt.formatMessageByte(WavFileHeader, packageID, chunkAme.toByteArray(), 0, chunkAme.getSize());
                printMsg(bbMessage);
                connection.sendBytes(bbMessage);
                responseBuffer = connection.receiveJ();
                if (parseResponse(responseBuffer)) {
                    status = send_wavdata;
                } else {
                    status = error;
                }
                break;
            // Further calls leave status at end.
            case end:
                break;
            // This branch includes error (-1), so calling go() after an error keeps returning
            // error.
            default:
                status = error;
        }
        return status;
    }

    public static void main(String args[]) throws Exception {
        String sample = "12345678";
        System.out.println(sample.getBytes().length);
        System.exit(0);
        try {
            JingleProtocol jProt = new JingleProtocol();

            String connectionLine = "RS232:COM3:9600:N:8:1";

            Connection connection = Connection.get(connectionLine);
            connection.setMuseo(true);

            String s;

            s = "$S";
            String respone = connection.sendReceive(s);

            s = "$!";
            respone = connection.sendReceive(s);

            String soundCmd[] = {"$CAUPW", "$CAUGR", "$CAUEM", "$CAUXM", "$CAUAL"};
            for (String scmd : soundCmd) {
                String s2 = scmd + JpUtil.toHexString2(1);
                connection.sendReceive(s2);
            }

            s = "$CAUEN01";
            respone = connection.sendReceive(s);

            File file = new File("C:\\j\\ExampleCorp\\JingleDoc\\M8_01. Hells BellsS1.wav");

            // The $JR reply is parsed into the store listing, and every listed index is then
            // removed with $JD followed by the index from JpUtil.toHexString2.
            connection.send("$JR");
            byte[] bb = connection.receiveJ();

            AudioFileStore afs = jProt.parseFileStore(bb);
            if (afs != null) {
                System.out.println("----------------");
                System.out.println(afs);
                for (Integer index : afs.getIndexList()) {
                    String s3 = "$JD" + JpUtil.toHexString2(index);
                    String response = connection.sendReceive(s3);
                    String errrDelete = jProt.parseDeleteFile(response);
                    if (errrDelete != null) {
                        System.out.println("index file " + index + ": " + errrDelete);
                    }
                }
            }

            DownloadAudio da = new DownloadAudio(jProt, connection, "filename.wav", file);

            int ret = -1;
            // Runs go() until it reports error or end, printing the step message each time.
            do {
                System.out.println("--------------");
                ret = da.go();
                if (ret == error) {
                    System.out.println(da.faseMessage + ": " + da.errorMessage);
                } else {
                    System.out.println(da.faseMessage + ": ok");
                }

            } while (ret != error && ret != end);

            if (ret != error) {
                connection.send("$JR");
                bb = connection.receiveJ();
                afs = jProt.parseFileStore(bb);
                if (afs != null) {
                    System.out.println("----------------");
                    System.out.println(afs);
                }
                String s3 = "$JP" + JpUtil.toHexString2(1);
                connection.sendReceive(s3);
            }
            connection.sendReceive("$R");

        } catch (Exception x) {
            x.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Inserts the ame chunk into the file content, which makes headerSize larger. It must be
     * called before go() reaches send_waveader so that the header packets include the chunk.
     */
    public void setAme(String sapName, int ameCounter) {
        ame = true;
        this.sapName = sapName;
        this.ameCounter = ameCounter;
        fileWav.setAme(sapName, ameCounter);
    }

}
