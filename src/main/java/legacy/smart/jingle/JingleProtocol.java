/*
 * Encodes and decodes the jingle file protocol. formatMessageByte turns a binary package into an
 * ASCII "$JW" line with a 16-bit checksum for DownloadAudio to send. The parse methods read $JR,
 * $JF, $JD and index replies, and they fill the shared AudioFileStore through its singleton.
 * parseFileStore must run before the listing in AudioFileStore is read, and it replaces the
 * previous listing.
 */
package legacy.smart.jingle;

import legacy.smart.hhr.connection.Connection;

public class JingleProtocol {

    public static byte START = 87;
    Connection connection;

    /**
     * The package is laid out as length, ID, type, payload, and then two bytes that hold the
     * checksum. The length byte is PayloadLen+4. Callers here pass at most 128, so it fits.
     */
    public byte[] formatMessageByte(byte PackageType, byte PackageID, byte[] Payload, int offset, int PayloadLen) {
        byte[] Transfer_Package = new byte[PayloadLen + 5];
        byte[] Transfer_Package_Ascii = new byte[(Transfer_Package.length * 2) + 4];
        byte[] Temp_Ascii_Package = new byte[Transfer_Package.length * 2];
        Transfer_Package[0] = (byte) (PayloadLen + 4);
        Transfer_Package[1] = PackageID;
        Transfer_Package[2] = PackageType;

        for (int i = 0; i < PayloadLen; i++) {
            byte b = Payload[offset + i];
            Transfer_Package[3 + i] = b;
        }

        //Checksum
        int chk = 0;
        // The checksum sums the length, ID, type and payload as unsigned bytes, then subtracts the
        // total from 0x10000. For example, the end packet 04 01 03 sums to 8, which gives 0xFFF8.
        // A 128-byte payload sums to at most 33405, so the result stays within 1 to 0xFFFF.
        for (int i = 0; i < (3 + PayloadLen); i++) {
            byte c = Transfer_Package[i];
            chk = chk + (c & 0xFF);
        }

        chk = 0x10000 - chk;
        Temp_Ascii_Package = JpUtil.writeHexBytes(Transfer_Package);

        // The output is "$JW", the hex of the package and a CR at the end. A 128-byte payload
        // gives 3 + 266 + 1 = 270 bytes.
        Transfer_Package_Ascii[0] = '$';
        Transfer_Package_Ascii[1] = 'J';
        Transfer_Package_Ascii[2] = 'W';
        for (int i = 0; i < Temp_Ascii_Package.length; i++) {
            Transfer_Package_Ascii[i + 3] = Temp_Ascii_Package[i];
        }

        Transfer_Package_Ascii[2 + Temp_Ascii_Package.length + 1] = 0x0D;

        String s = JpUtil.toHexString2(chk);

        byte bb[] = s.getBytes();
        // These four positions hold the hex of the two reserved zero bytes at the end of the
        // package, and they are overwritten with the first four characters of the checksum text.
        Transfer_Package_Ascii[2 + Temp_Ascii_Package.length - 3] = bb[0];
        Transfer_Package_Ascii[2 + Temp_Ascii_Package.length - 2] = bb[1];
        Transfer_Package_Ascii[2 + Temp_Ascii_Package.length - 1] = bb[2];
        Transfer_Package_Ascii[2 + Temp_Ascii_Package.length - 0] = bb[3];

        for (int i = 0; i < Transfer_Package_Ascii.length; i++) {
            byte b = Transfer_Package_Ascii[i];
        }
        return Transfer_Package_Ascii;
    }

    /**
     * A record is an index byte, a 27-byte name with zero bytes dropped, and a little-endian
     * 4-byte size: 32 bytes in all. The method returns the offset of the next record, or -1 when
     * fewer than 26 bytes remain. Starting at 2, records begin at 2, 34, 66 and so on.
     */
    private int parseFileStore1Record(byte bb[], int is) {
        if (bb.length - is < 26) {
            return -1;
        }
        // The index is read as a signed byte, so values of 0x80 and above become negative keys.
        int index = bb[is];
        is++;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 27; i++) {
            byte b = bb[i + is];
            if (b != 0) {
                sb.append((char) b);
            }
        }
        String fName = sb.toString();
        is += 27;
        long fSize = 0;
        try {
            // If the size bytes run past the end of bb, the exception is swallowed and fSize keeps
            // the bytes read so far.
            for (int i = 0; i < 4; i++) {
                fSize = fSize + ((bb[is + i] & 0xFFL) << (8 * (i)));
            }
        } catch (Exception e) {
        }
        AudioFileStore.get().set(index, fName, fSize);

        return is + 4;
    }

    /**
     * Reads the two hex digits after "$>" and casts them to a byte, so "FF" gives -1. Any other
     * reply, or digits that fail to parse, gives 0.
     */
    public int parseIndexSound(byte bb[]) {
        int index = 0;

        String response = new String(bb);

        if (response.startsWith("$>")) {
            try {
                String s2 = response.substring(2, 4);
                index = (byte) Integer.parseInt(s2, 16);
            } catch (Exception x) {

            }
        }
        return index;
    }

    /**
     * Returns null for a reply starting "$>". Otherwise, the raw value of the third character
     * selects the message, so the code must be the binary value 1 to 5 and not an ASCII digit.
     * Code 5 and unknown codes also give null.
     */
    public String parseDeleteFile(String response) {
        String ret = null;
        if (!response.startsWith("$>")) {
            int r = response.codePointAt(2);
            switch (r) {
                case 1:
                    ret = "File Undeletable (users try to delete a default file)";
                    break;
                case 2:
                    ret = "File In Use (users try to delete a file being used for an event)";
                    break;
                case 3:
                    ret = "File Not Exists(users try to delete a file not exist)";
                    break;
                case 4:
                    ret = "Delete While Playing (users try to delete a file while scanner is playing)";
                    break;
                case 5:
                    ret = null; //Dont care
                default:
            }
        }
        return ret;
    }

    /**
     * Skips the first two bytes of the reply and parses records until one returns -1. The result
     * is always the singleton and is never null.
     */
    public AudioFileStore parseFileStore(byte bb[]) {
        AudioFileStore.get().clear();

        int is = 2;
        do {
            is = parseFileStore1Record(bb, is);
        } while (is > 0);

        return AudioFileStore.get();
    }

    public void parseFreeSpace(byte bb[]) {
        long freeSpace = 0;
        // Only a 7-byte reply is parsed: 2 prefix bytes, a 4-byte little-endian value and one
        // trailing byte. For example, 00 10 00 00 gives 4096. Any other reply sets freeSpace to 0.
        if (bb != null && bb.length == 7) {
            //0-1 = $>
            for (int i = 0; i < 4; i++) {
                freeSpace = freeSpace + ((bb[i + 2] & 0xFFL) << (8 * (i)));
            }
        }
        AudioFileStore.get().freeSpace = freeSpace;
    }

    /**
     * This is a manual run over a serial line. It wakes the device, then reads the free space with
     * $JF and the file listing with $JR.
     */
    public static void main(String[] args) throws Exception {

        String connectionLine = "RS232:COM3:9600:N:8:1";

        JingleProtocol ad = new JingleProtocol();
        try {

            Connection connection = Connection.get(connectionLine);
            connection.setMuseo(true);
            String respone;

            respone = connection.sendReceive("$S");
            respone = connection.sendReceive("$!");

            respone = connection.sendReceive("$CAUEN01");
            respone = connection.sendReceive("$AS");

            connection.send("$JF");
            byte bb[] = connection.receiveJ();
            ad.parseFreeSpace(bb);

            connection.send("$JR");
            bb = connection.receiveJ();
            AudioFileStore afs = ad.parseFileStore(bb);
            if (afs != null) {
                System.out.println("----------------");
                System.out.println(afs);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }

        System.exit(0);
    }

}
