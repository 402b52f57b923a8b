/*
 * Turns an identification reply into aligned "title:value" lines sorted by key letter. The byte
 * constructor splits the printable form of the reply into items, each starting with a one-letter
 * key, and builds the key-to-title table. getIdentificationContent numbers repeated keys, records
 * a sort key for each output line, and orders the lines with selectionSort and compareSort. The
 * list constructor sets only the items, so titleData stays null on that path.
 */
package com.belnozo.model.data.formating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.util.SmartUtil;

public class ReadIdentificationFRS {

    /**
     * One item per field, each starting with its one-letter key.
     */
    private List<String> data;
    /**
     * Key letter to display title; upper and lower case of one letter are separate keys.
     */
    private Map<String, String> titleData;

    public static String applicationROMID = "Application ROM ID";
    public static String bootloaderROMID = "Bootloader ROM ID";
    public static String secondaryScannerBootloader = "Secondary scanner Bootloader";
    public static String satelliteAssemblySerialNumber = "Satellite Assembly Serial Number";
    public static String configurationFileID = "Configuration File ID";
    public static String universalInterfaceHardwareType = "Universal Interface Hardware Type";
    public static String digimarcVersion = "Digimarc Version";
    public static String remoteDisplayVersion = "Remote Display Version";
    public static String smartEASVersion = "Smart EAS version";
    public static String TDRFPGAVersionID = "TDR FPGA Version ID";
    public static String FPGAVersionID = "FPGA Version ID";
    public static String HardwareID = "Hardware ID";
    public static String numberOfSecondaryScanners = "Number of Secondary Scanners";
    public static String currentInterface = "Current Interface";
    public static String universalInterfaceHardwareDensity = "Universal Interface Hardware Density";
    public static String secondaryScannerApplication = "Secondary Scanner Application";
    public static String USBLoaderVersionID = "USB Loader Version ID ";
    public static String modelNumber = "Model Number";
    public static String mainBoardSerialNumber = "Main Board Serial Number";
    public static String numberOfConnectedSatelliteDevices = "Number of connected satellite devices";
    public static String satelliteDeviceType = "Satellite Device Type";
    public static String IPE_ApplicationROM_ID = "IPE Application ROM ID";
    public static String satellitePCBSerialNumber = "Satellite PCB Serial Number";
    public static String scannerIPEApplication = "Scanner IPE Application";
    public static String SDRAMConfigurationFileID = "SDRAM Configuration File ID";
    public static String revisionLevel = "Revision Level";
    public static String RFScannerRadioversion = "RF Scanner radio version";
    public static String serialNumber = "Serial Number";
    public static String secondaryScannerSerial = "Secondary Scanner Serial";
    public static String formatterVersion = "Formatter Version";
    public static String TDRhardwareInformation = "TDR hardware Information";
    public static String interfaceApplicationROMID = "Interface Application ROM ID";
    public static String interfaceBootloaderROMID = "Interface Bootloader ROM ID";
    public static String VLVersion = "VL Version";
    public static String VSLversion = "VSL version";
    public static String internalScaleInformation = "Internal Scale Information";
    public static String secondaryScannerModelNumber = "Secondary Scanner Model Number";
    public static String satelliteFocusedPCBSerialNumber = "Satellite Focused PCB Serial Number";
    public static String secondaryScannerRevision = "Secondary Scanner Revision";
    public static String satelliteSoftwareVersion = "Satellite Software Version";

    public ReadIdentificationFRS(List<String> data) {
        this.data = data;
    }

    public ReadIdentificationFRS(byte[] data) {
         // The control-byte pairs are matched in the printable form that SmartUtil gives them: the
         // outer start and end pairs are removed, and each inner end-then-start pair becomes a ";"
         // between items.
         String hexString = SmartUtil.makePrintableString(data);
         hexString = hexString.replace("{0x01}{0x02}", "");
         hexString = hexString.replace("{0x03}{0x04}", "");
         String[] parts = hexString.replace("{0x03}{0x02}", ";").split(";");
         this.data = new ArrayList<String>(Arrays.asList(parts));

        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("A", applicationROMID);
        map.put("a", satelliteAssemblySerialNumber);
        map.put("B", bootloaderROMID);
        map.put("C", configurationFileID);
        map.put("c", universalInterfaceHardwareType);
        map.put("D", remoteDisplayVersion);
        map.put("d", digimarcVersion);
        map.put("E", smartEASVersion);
        map.put("F", FPGAVersionID);
        map.put("f", TDRFPGAVersionID);
        map.put("H", HardwareID);
        map.put("h", numberOfSecondaryScanners);
        map.put("I", currentInterface);
        map.put("k", universalInterfaceHardwareDensity);
        map.put("L", secondaryScannerApplication);
        map.put("l", USBLoaderVersionID);
        map.put("M", modelNumber);
        map.put("m", mainBoardSerialNumber);
        map.put("N", numberOfConnectedSatelliteDevices);
        map.put("n", satelliteDeviceType);
        map.put("P", IPE_ApplicationROM_ID);
        map.put("p", satellitePCBSerialNumber);
        map.put("Q", SDRAMConfigurationFileID);
        map.put("R", revisionLevel);
        map.put("r", RFScannerRadioversion);
        map.put("S", serialNumber);
        map.put("s", secondaryScannerSerial);
        map.put("T", TDRhardwareInformation);
        map.put("t", formatterVersion);
        map.put("U", interfaceApplicationROMID);
        map.put("u", interfaceBootloaderROMID);
        map.put("V", VLVersion);
        map.put("v", VSLversion);
        map.put("W", internalScaleInformation);
        map.put("X", secondaryScannerModelNumber);
        map.put("x", satelliteFocusedPCBSerialNumber);
        map.put("Z", secondaryScannerRevision);
        map.put("z", satelliteSoftwareVersion);
        this.titleData = map;
    }

    /**
     * Builds one padded line per item and returns them sorted and joined with newlines; an empty
     * item list throws on the first get.
     */
    public String getIdentificationContent() {
        List<String> lines = new ArrayList<String>();
        String formatString = "%-40s:%s";
        // Running number for indexed keys, reset to 1 each time a different indexed key letter
        // appears.
        int indexCheck = 1;
        // Starts as the first item's key so that the first indexed run begins at 1.
        char valueCheck = data.get(0).charAt(0);
        String line;
        int value = 0;
        Map<String,Integer> check = new LinkedHashMap<String, Integer>();
        // Maps each output line to its sort key, such as "S", "S1" or "a2", which compareSort
        // reads.
        Map<String,String> saveIndexData = new LinkedHashMap<String, String>();

        for (String item: data) {                    
            // A key letter missing from titleData gives a null title, which is printed as the word
            // null.
            String title = titleData.get(item.charAt(0)+"");
            switch(item.charAt(0) )
            {
            // These keys carry their own index digits after the letter, so the value starts after
            // the letter plus as many digits as the running number has.
            case 'a':
            case 'n':
            case 'p':
            case 'x':
            case 'z':
                // valueCheck changes only in this branch, so a run such as "a1...", "S...",
                // "a2..." keeps counting up through the unindexed item.
                if(valueCheck != item.charAt(0)){
                    valueCheck =item.charAt(0);
                    indexCheck =1;
                }
                title+= " " + String.valueOf(indexCheck);
                // Example: item "a2XYZ" with indexCheck 2 gives title "Satellite Assembly Serial
                // Number 2" and value "XYZ".
                line = String.format(formatString, title,
                        item.substring(1+String.valueOf(indexCheck).length())); // drop item identifier
                lines.add(line);
                saveIndexData.put(line, item.charAt(0)+String.valueOf(indexCheck));
                indexCheck++;
            break;
            default:
                String charFisrt = item.charAt(0)+"";
                // Counts repeats of a key: the first gets 0 and no suffix, the second 1 and " 1",
                // and so on.
                if(check.containsKey(charFisrt))
                    check.put(charFisrt, check.get(charFisrt)+1);
                else
                    check.put(charFisrt, 0);
                value = check.get(charFisrt);
                if (value >0)
                    title+=" "+String.valueOf(value);

                String temp = item.substring(1);
                // An empty value is shown as two quote marks, so the line does not end bare after
                // the colon.
                if(temp.isEmpty()) {
                    temp = "\"\"";
                }
                line = String.format(formatString, title,
                        temp); // drop item identifier
                
                lines.add(line);
                // Unindexed keys sort as the bare letter on first use and letter plus count on
                // repeats.
                saveIndexData.put(line, item.charAt(0)+(value>0? String.valueOf(value) : ""));
                }
        }
        lines = selectionSort(lines,saveIndexData);
        return String.join("\n", lines);
    }
//thuat toan sap xep A,a,B,b....
    private List<String> selectionSort(List<String> data, Map<String,String> saveIndexData){
        List<String> lines = new ArrayList<String>(data);
        for (int i=0;i<lines.size()-1;i++)
        {
            int min_idx = i;
            for (int j = i+1; j < lines.size(); j++ ){
                if(compareSort(lines.get(j), lines.get(min_idx), saveIndexData))
                    min_idx = j;
            }
            String temp = lines.get(min_idx);
            lines.set(min_idx, lines.get(i));
            lines.set(i, temp);
        }
        return lines;
    }
//thuat toan so sanh
    private boolean compareSort(String a, String b, Map<String,String> saveIndexData){
        String checkA = saveIndexData.get(a);
        String checkB = saveIndexData.get(b);
        // Codes above 90 ('Z') are shifted down by 32, folding lower case onto upper case so
        // letters compare without case.
        char firstCharA = (checkA.charAt(0) <= 90 ? checkA.charAt(0) : (char) (checkA.charAt(0)- 32));
        char firstCharB = (checkB.charAt(0) <= 90 ? checkB.charAt(0) : (char) (checkB.charAt(0)- 32));
        // Different letters order alphabetically; for the same letter, upper case comes first
        // because its code is lower, giving A, a, B, b.
        if (firstCharA < firstCharB)
            return true;
        else if (firstCharA == firstCharB && checkA.charAt(0) < checkB.charAt(0))
            return true;
        else if (checkA.charAt(0) == checkB.charAt(0)){
            // Same key letter: a shorter key comes first, so "S" comes before "S1" and "a2" before
            // "a10".
            if (checkA.length() < checkB.length())
                return true;
            else {
            int index =1;
            // Equal lengths: the first differing character after the letter decides; identical
            // keys fall through to false.
            while(index<checkA.length() && index<checkB.length() && checkA.charAt(index) == checkB.charAt(index))
                index++;
            if(index<checkA.length() && index<checkB.length() )
                return checkA.charAt(index) < checkB.charAt(index);
        }}
        return false;
    }
}
