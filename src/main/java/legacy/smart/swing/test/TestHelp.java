/*
 * Groups the help folders of every device release in the configuration repository by the CRC32 of
 * a zip file kept for each release, then merges each group into one shared folder. The first pass
 * walks device names in sorted order and releases in descending order, and builds a map from
 * checksum to help-folder paths. The second pass copies at most one folder per group under
 * src/resource/helpDevice, deletes the per-device folders, and writes a HelpUrl.txt beside each of
 * them naming the shared location.
 */
package legacy.smart.swing.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.FileUtil;

public class TestHelp  {
    /**
     * Returns the CRC32 of the whole file, read in 128-byte chunks. Any I/O failure, including a
     * missing file, throws an IllegalStateException, so such files are never grouped.
     */
    private static long doChecksum(String fileName) {
        try {
            CheckedInputStream cis = null;
            cis = new CheckedInputStream(new FileInputStream(fileName), new CRC32());
            new File(fileName).length();
            byte[] buf = new byte[128];
            // The loop body is empty because the CheckedInputStream updates the CRC as it reads,
            // so reading to the end covers every byte.
            while(cis.read(buf) >= 0) {
            }
            long checksum = cis.getChecksum().getValue();
            return checksum;
        } catch (IOException e) {
            e.printStackTrace();
        }
        throw new IllegalStateException("Checksum failed: " + fileName);
    }

    public static void main(String[] args) throws Exception {

        Map<Long ,List<String> > mapHelp=new HashMap<Long,List<String>>();
        Map deviceRepMap = ConfigRepository.get().getRepository();
        Vector<String> devicesList = new Vector(deviceRepMap.keySet());
        // Sorting the names keeps the printed report in a stable order.
        Collections.sort(devicesList);
        for (String deviceName : devicesList) {
            System.out.println(deviceName+":");
            List devices = (List) deviceRepMap.get(deviceName);
            List<String> swReleases = new ArrayList<String>();
            Iterator it = devices.iterator();
            while (it.hasNext()) {
                DeviceId repE = (DeviceId) it.next();
                swReleases.add(repE.getSwRelease());
            }
            Collections.sort(swReleases);
            // Releases are compared as strings, so "2.9" comes before "2.10" in this descending
            // order.
            Collections.reverse(swReleases);

            for (String swRelease : swReleases) {

                DeviceId deviceId = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swRelease);

            String help = deviceId.getHelp();
            // Parent folder of the help file under src, with platform separators; for example,
            // help "resource/devA/help/index.html" gives src\resource\devA\help on Windows.
            String helpZip=new File("src/" + help).getParent();
            ZipUtilnoSvn udZipUtility=new ZipUtilnoSvn();
            udZipUtility.strSource=helpZip;
            udZipUtility.strTarget="c:/temp/Aladdin/help"+deviceId+".zip";
            // The checksum comes from the zip at a path built from the DeviceId's string form, so
            // the run stops at the first release that has no such zip.
            long chk=doChecksum(udZipUtility.strTarget);
            // Releases whose zips have equal checksums share one list, which is what later lets
            // them share one folder.
            List devicesChk = mapHelp.get(chk);
            if(devicesChk==null){
                devicesChk=new ArrayList<String>();
                mapHelp.put(chk, devicesChk);
            }
            devicesChk.add(helpZip);


                System.out.println("\t "+swRelease+":"+deviceId+"="+chk);
            }

        }
        System.out.println("\n--------------");
        for (Long chk : mapHelp.keySet()) {
            List<String> dvs =mapHelp.get(chk);
            System.out.println(chk+":"+dvs);
            boolean copiato=false;
            for (String help : dvs) {
                String device=help;
                // Only paths with a backslash are handled; for example, src\resource\devA\help is
                // cut to src\resource\devA and then to devA.
                if(!(device.lastIndexOf("\\")==-1)){
                    device=device.substring(0,device.lastIndexOf("\\"));
                    device=device.substring(device.lastIndexOf("\\")+1);

                    System.out.println(device);
                    // Only the first existing entry of each group is copied. copiato is set only
                    // once a folder has actually been copied.
                    if(!copiato) {
                        if(new File(help).exists()) {
                            FileUtil.copyDir(help, "src/resource/helpDevice/" + device, true, true);
                            copiato=true;
                        }
                    }
                    // Deletion comes after the possible copy, so the first folder of a group is
                    // copied before it is removed.
                    if(new File(help).exists()) {
                        FileUtil.delDir(help);
                    }
                    // The file goes into the parent of the deleted folder and holds the path built
                    // from this entry's own device name.
                    FileUtil.writeEntireFile(help+"/../HelpUrl.txt", "helpDevice/"+device);
                }
            }
        }
    }
}
