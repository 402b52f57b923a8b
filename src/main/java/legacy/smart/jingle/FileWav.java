/*
 * Loads a WAV file fully into memory and finds how many leading bytes form its header, by locating
 * the "data" sub-chunk from byte 36 onward. setAme inserts a 19-byte chunk at byte 36, raises the
 * RIFF size field by 19 and recomputes the header size. DownloadAudio sends fileContent up to
 * headerSize as header packets and the rest as data.
 */
package legacy.smart.jingle;

import java.io.File;

import legacy.smart.hhr.upfirmware.DFXReader;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.util.ByteArrayBuilder;
import legacy.smart.util.FileUtil;

public class FileWav {

    private File file;
    public byte[] fileContent;
    public int headerSize;
    private static byte Subchunk2ID[] = {(byte) 'd', (byte) 'a', (byte) 't', (byte) 'a'};

    public FileWav(File _file) throws Exception {
        file = _file;
        fileContent = FileUtil.readByteFully(file);
        calcHeaderSize();
    }

    /**
     * Scans from offset 36 for the four bytes "data" and sets headerSize to that offset plus 8,
     * which covers the ID and its 4-byte size. For a plain 44-byte header, "data" is at 36 and the
     * result is 44. After setAme, "data" is at 55 and the result is 63.
     */
    private void calcHeaderSize() {
        headerSize = 36; //0-35
        int i = 0;
        for (i = 0; i < fileContent.length - 36; i++) {
            int j = 0;
            for (j = 0; j < 4; j++) {
                if (fileContent[36 + i + j] != Subchunk2ID[j]) {
                    break;
                }
            }
            if (j == 4) {
                break;
            }
        }
        // The full offset is kept, so headers past 127 bytes stay correct.
        headerSize = 36 + i + 8;
        System.out.println("HeaderSize: " + headerSize);
    }

    public void setAme(String sapName, int ameCounter) {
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
        // The new array is larger by the chunk size, and every byte from 36 onward shifts by that
        // amount.
        int newL = fileContent.length + chunkAme.getSize();
        byte fileContentTemp[] = new byte[newL];
        // The first 36 bytes (RIFF header and fmt chunk) stay in place, so the chunk lands just
        // before "data".
        for (int i = 0; i < 36; i++) {
            fileContentTemp[i] = fileContent[i];
        }

        //copio chunk Ame
        for (int i = 0; i < chunkAme.getSize(); i++) {
            fileContentTemp[36 + i] = chunkAme.getByte(i);
        }

        for (int i = 36; i < fileContent.length; i++) {
            fileContentTemp[chunkAme.getSize() + i] = fileContent[i];
        }
        fileContent = fileContentTemp;

        // RIFF chunk size, little endian
        int temp = 0;
        // Reads the RIFF size at bytes 4 to 7 as little-endian, adds 19 for 'ame', the 15-byte
        // name field and the counter byte, and writes it back in the same order.
        for (int i = 0; i < 4; i++) {
            temp += (fileContent[4 + i] & 0xff) << (i * 8);
        }
        temp += 19;
        for (int i = 0; i < 4; i++) {
            fileContent[4 + i] = (byte) ((temp >> (i * 8)) & 0xff);
        }

        // Recomputing here moves headerSize past the inserted chunk, so the chunk goes out inside
        // the header packets.
        calcHeaderSize();

    }

    public String getName() {
        return file.getName();
    }

    /**
     * For each jingle in a DFX file, builds a DownloadAudio without a connection and applies
     * setAme with counter 1. Nothing is sent to a device.
     */
    public static void main(String[] args) throws Exception {
        String f = "C:\\j\\ExampleCorp\\Materiale\\JingleDFX\\DFX.ZIP.DFX";
        DFXReader dwx = new DFXReader().read(new File(f));
        JingleProtocol jp = new JingleProtocol();
        int ameCounter = 1;
        for (Integer index : dwx.getJingles().keySet()) {
            JingleDFX jingleDFX = dwx.getJingles().get(index);
            DownloadAudio da = new DownloadAudio(jp, null, jingleDFX.wavName, new File(jingleDFX.file));
            da.setAme(jingleDFX.sapName, ameCounter);

        }
    }
}
