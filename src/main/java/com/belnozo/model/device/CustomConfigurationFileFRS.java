/*
 * Builds a text configuration file for a DeviceFRS by switching the device to each interface in
 * turn, reading back its stored tags and writing each tag as a hex command line with a trailing
 * checksum byte, optionally followed by a readable comment. getCCF drives the order: the header
 * with the system interface block first, then every other interface with the active one last, then
 * a trailer that reselects the active interface, saves it and appends ULE script commands. Each
 * interface block starts with a restore-and-switch line and ends with a commit line chosen by
 * copyToLevel. Reading switches the device's interface as a side effect, so getCCF switches it
 * back to the initial interface in a finally block.
 */
package com.belnozo.model.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.Interface;
import com.belnozo.utilities.CharsUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomConfigurationFileFRS {

    /**
     * Selects which commit command commit() writes at the end of each interface block; toString
     * gives the label text.
     */
    public enum CopyToLevel {
        COPY_TO_USER("Copy to user"),
        COPY_TO_FACTORY("Copy to factory"),
        COPY_TO_USER_AND_FACTORY("Copy to user and factory");

        private final String text;
        CopyToLevel(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }


    /**
     * doRestore and masterRestore choose the code restore() puts in front of each interface
     * header; with both true, as initialized here, that code is 7FFB.
     */
    private boolean doRestore = true;
    private boolean masterRestore = true;
    /**
     * Replaced only by getCCF when the engine is in secure mode; otherwise it stays COPY_TO_USER
     * and every block ends with a user-area save.
     */
    private CopyToLevel copyToLevel = CopyToLevel.COPY_TO_USER;
    /**
     * When false, config lines are written without the trailing comment column.
     */
    private boolean addComments = true;

    /**
     * Shared by all instances, created on the first getCCF call and passed to
     * generateConfigFileLine for tags the configuration does not know, so their comment reads
     * "Unknown tag".
     */
    public static Parameter defaultParameter = null;

    protected static Logger log = LogManager.getLogger(CustomConfigurationFileFRS.class.getName());

    /**
     * Returns the built text. A failing step is logged and rethrown, so no partial file is
     * returned.
     */
    public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor, String ule, Interface initialInterface, Interface activeInterface, List<Interface> interfaces, String configName, String customerName, String productName, CopyToLevel copyToLevel) throws Exception {
        // The config model is attached to the device so setInterface and setSystemInterface can
        // look up each tag's Parameter.
        DeviceFRS device = (DeviceFRS)dm.getDevice();
        device.currentconf = dm.getConf();
        if(ChromiumEngine.getInstance().IsSecureMode()){
            this.copyToLevel = copyToLevel;
        }
        monitor = SafeMonitor.getSafeMonitor(monitor);
        StringBuffer sb = new StringBuffer();

        if (defaultParameter == null) {
            defaultParameter = new SimpleParameter();
            defaultParameter.setContext("Unknown tag");
        }
        // Order matters: setHeader switches to the system interface and reads it, setAllInterfaces
        // then switches through each interface, and setTrailer must come last because its
        // active-interface and save lines close the file.
        try {
            setHeader(sb, device, configName, customerName, productName);
            setAllInterfaces(sb, monitor, device, interfaces, activeInterface);
            setTrailer(sb, ule, activeInterface);
        } catch (Exception e) {
            log.error("Failed to build configuration file", e);
            throw e;
        } finally {
            // Runs on success and on failure, writing the initial interface back as the 00 01
            // configuration item so the device ends on the interface it started with.
            device.sendReceive(ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM,new byte[]{0, 1}), SmartUtil.hexStringToByteArray(initialInterface.getValue())));
        }
        return sb.toString();
    }

    /**
     * Writes the fixed header lines and the master file name, then the system interface block
     * through setSystemInterface, so the system block comes before every other interface.
     */
    private void setHeader(StringBuffer sb, DeviceFRS device, String configName, String customerName, String productName) throws Exception {
        Date now = new Date();
        String date = new SimpleDateFormat("MMM d, yyyy").format(now);
        String year = new SimpleDateFormat("yyyy").format(now);

        sb.append("CF0X 0070\r\n");
        sb.append("Copyright ").append(ARes.getCompanyName()).append(" ").append(year).append("\r\n");
        sb.append("ID CONFIG,").append(configName).append(",").append(customerName).append(",").append(productName).append(",\r\n");
        sb.append("FC ").append(date).append("\r\n");
        sb.append("# File created by ").append(System.getProperty("user.name")).append("\r\n");
        sb.append("# ").append(ARes.getVersion()).append("\r\n");
        sb.append("&\r\n");
        String masterFilepathFull = device.currentconf.xml;
        // Splits on backslash only: "C:\conf\m.xml" gives "m.xml", while a path containing only
        // forward slashes is kept whole.
        String[] masterFileSplit = masterFilepathFull.split("\\\\");
        String masterFile = masterFileSplit[masterFileSplit.length - 1];
        sb.append("# Master file: ").append(masterFile).append("\r\n");
        sb.append("#\r\n");
        setSystemInterface(sb, device, configName);
    }

    /**
     * Closes the file: reselects the active interface with a tag 0001 line, saves to the user area
     * whatever copyToLevel is, appends the ULE script commands and ends with "$".
     */
    private void setTrailer(StringBuffer sb, String ule, Interface activeInterface) {
        sb.append("#-------< Set active interface to " + activeInterface.getName() + " and copy to user area >----\r\n");
        sb.append(addChecksum("0001" + activeInterface.getValue()) + "\r\n");
        sb.append(formatLine(addChecksum("7FFD01"), "Save interface to user area"));
        setULE(sb, ule);
        sb.append("$\r\n");
    }

    private void setAllInterfaces(StringBuffer sb, ProgressMonitorInterface monitor, DeviceFRS device, List<Interface> interfaces, Interface activeInterface) throws Exception {
        // Sorts the caller's list in place by interface value string, so blocks appear in value
        // order.
        Collections.sort(interfaces, (i1, i2) -> i1.getValue().compareTo(i2.getValue()));
        for (Interface inf : interfaces) {
            // The active interface is written separately below, and 0046 is the system interface
            // already written by setSystemInterface, so both are skipped here.
            if (!activeInterface.getValue().contentEquals(inf.getValue()) && !inf.getValue().contentEquals("0046")){
                monitor.setCurrent(LRes.getString("WRITE_CCF_IFTYPE") + ": " + inf.getName());
                setInterface(sb, device, inf);
            }
        }

        // Written last, so the active interface's block is the final one before the trailer
        // reselects it.
        setInterface(sb, device, activeInterface);
    }

    /**
     * Writes one interface block: a restore-and-switch header, the device's stored tags for that
     * interface, then the commit line.
     */
    private void setInterface(StringBuffer sb, DeviceFRS device, Interface currentInterface) throws Exception {
        sb.append("# Interface Block The Following Interfaces:\r\n");
        sb.append("#-----<" + currentInterface.getName() + ">-----\r\n");
        sb.append(generateInterfaceHeader(currentInterface));
        // Switches the device to this interface first, so readAllConfigFromDevice returns this
        // interface's tags.
        device.sendReceive(ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM,new byte[]{0, 1}), SmartUtil.hexStringToByteArray(currentInterface.getValue())));
        ByteBuffer responseBuffer = device.readAllConfigFromDevice();
        // A response of two bytes or fewer is treated as holding no tags, leaving only the header
        // and the commit line.
        if (responseBuffer.remaining() > 2) {
            String tagName;
            String value;
            // The loop ends only because getNextTagFromBuffer consumes one tag/value pair from the
            // buffer on each pass.
            while (responseBuffer.remaining() > 0) {
                AbstractMap.SimpleEntry<String, String> tagPair = device.getNextTagFromBuffer(responseBuffer);
                tagName = tagPair.getKey();
                value = tagPair.getValue();
                Parameter currentParam = device.currentconf.getParameterByCode(tagName);
                String line = null;
                if (currentParam != null) {
                    // Centralized parameters go in the system block written by setSystemInterface,
                    // and SECURE ones are never written in interface blocks, so both produce no
                    // line here.
                    if (currentParam.isCentralized()) {
                        log.debug("Skipping Centralized Tag Item: " + tagName + " with value: " + value);
                    }
                    else if (currentParam.getProtection().contentEquals("SECURE")) {
                        log.debug("Skipping Secure Tag Item: " + tagName + " with value: " + value);
                    }
                    else {
                        line = generateConfigFileLine(tagName, value, currentParam);
                    }
                }
                else {
                    log.debug("Unknown Tag Item: " + tagName + " with value: " + value);
                    // Tags missing from the configuration are still written, using the shared
                    // defaultParameter for the comment.
                    line = generateConfigFileLine(tagName, value, defaultParameter);
                }
                if (line != null) {
                    sb.append(line);
                }
            }
        }
        sb.append(commit());
        sb.append("#\r\n");
    }

    /**
     * Writes the system interface block: a switch line to 0046, the configuration ID line, then
     * only the centralized parameters read from the device.
     */
    private void setSystemInterface(StringBuffer sb, DeviceFRS device,String configName) throws Exception {
        boolean secureUser = ChromiumEngine.getInstance().IsSecureMode();

        // Switches the device to the system interface (00 46) before its tags are read below.
        device.sendReceive(ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM,new byte[]{0, 1}), new byte[]{0x00,0x46}));

        sb.append("#-------< System Interface >-------------------------------\r\n");
        sb.append(formatLine(addChecksum("00010046"),"INTERFACE TYPE: System"));

        // Forces the ID to exactly ten characters: "ABC" becomes "ABC" plus seven spaces, and
        // "ABCDEFGHIJKL" is cut to "ABCDEFGHIJ".
        if (configName.length() != 10){
            configName = String.format("%-10s",configName);
            configName = configName.substring(0,10);
        }

        // The ten characters are hex-encoded and written under tag 0060; generateConfigFileLine
        // drops tag 0060, so the device's stored ID is not written a second time.
        String configIDHex = CharsUtil.asciiStringToHexString(configName);

        String configIDCmd = addChecksum("0060" + configIDHex);
        String configIDLine = formatLine(configIDCmd, "Configuration File ID", configName);
        sb.append(configIDLine);

        ByteBuffer responseBuffer = device.readAllConfigFromDevice();
        if (responseBuffer.remaining() > 2) {
            String tagName;
            String value;
            while (responseBuffer.remaining() > 0) {
                AbstractMap.SimpleEntry<String, String> tagPair = device.getNextTagFromBuffer(responseBuffer);
                tagName = tagPair.getKey();
                value = tagPair.getValue();
                Parameter currentParam = device.currentconf.getParameterByCode(tagName);
                String line = null;
                // The reverse of setInterface: only centralized parameters are written here, and
                // SECURE ones only when the user is in secure mode; non-centralized and unknown
                // tags both reach the else branch and produce no line.
                if (currentParam != null && currentParam.isCentralized()) {
                    if (!secureUser && currentParam.getProtection().contentEquals("SECURE")) {
                        log.debug("Skipping Secure Tag Item: " + tagName + " with value: " + value);
                    }
                    else {
                        line = generateConfigFileLine(tagName, value, currentParam);
                    }
                }
                else {
                    log.debug("Unknown Tag Item: " + tagName + " with value: " + value);
                }
                if (line != null) {
                    sb.append(line);
                }
            }
        }
        sb.append(commit());
        sb.append("#\r\n");
    }

    /**
     * Each ULE command loses its first two characters and is prefixed with the hex of
     * DeviceFRS.CA_LABEL_EDIT_SCRIPT before its checksum is added, giving one line per command.
     */
    private void setULE(StringBuffer sb, String ule) {
        sb.append("#-------< BEGIN ULE SCRIPT >-------------------------------\r\n");
        String[] cmdList = UleParameter.getUleCmdList(ule).toArray(new String[0]);

        for(String cmd : cmdList){
            cmd = cmd.substring(2);
            cmd = SmartUtil.byteArrayToHexString(DeviceFRS.CA_LABEL_EDIT_SCRIPT) + cmd;
            sb.append(addChecksum(cmd) + "\r\n");
        }
        sb.append("#-------< END ULE SCRIPT >-------------------------------\r\n");
    }

    /**
     * Returns null when no line should be written: for tags 0001 and 0060, which the switch and ID
     * lines already carry, for parameters not sent to the device, and for values equal to a
     * non-null default. Otherwise it returns tag and value with checksum, plus the comment column
     * when addComments is set.
     */
    private String generateConfigFileLine(String tagName, String value, Parameter paramDetails){
        String returnValue = null;
        if(!tagName.contentEquals("0001") && !tagName.contentEquals("0060")) {
            if (paramDetails != null) {
                if (paramDetails.isSendToDevice()) {
                    if (paramDetails.getDefaultValue() == null || !value.contentEquals(paramDetails.getDefaultValue())) {
                        String tagItem = tagName + value;
                        returnValue = addChecksum(tagItem);
                        if (addComments) {
                            returnValue = formatLine(returnValue, paramDetails.getContext(), getDisplayText(value, paramDetails));
                        } else {
                            returnValue = returnValue + "\r\n";
                        }
                    }
                }
            } else {
                // With no parameter details the line is written bare, whatever the value.
                String tagItem = tagName + value;
                returnValue = addChecksum(tagItem);
                returnValue = returnValue + "\r\n";
            }
        }
        return returnValue;
    }


    /**
     * Prefixes the interface value with the restore() code and names that code in the comment; for
     * example 7FFB with interface 0002 gives bytes 7F FB 00 02 plus checksum 84, commented
     * "Restore from Master Defaults".
     */
    private String generateInterfaceHeader(Interface currentInterface){
        String temp = restore() + currentInterface.getValue();
        String comment = "";
        switch (restore()) {
            case "7FFB":
                comment = "Restore from Master Defaults";
                break;
            case "7FFC":
                comment = "Restore from Factory Settings";
                break;
            case "0001":
                comment = "Switch Interface Without Restore";
                break;
        }
        return formatLine(addChecksum(temp), comment);
    }

    /**
     * Appends the negated byte sum so that all bytes together total zero modulo 256. For
     * "00010046" the bytes sum to 0x47, the checksum is 0xB9, and 0x47 + 0xB9 = 0x100. Byte
     * addition wraps on overflow, which is exactly the modulo-256 rule needed.
     */
    private String addChecksum(String s) {
        byte[] bytes = SmartUtil.hexStringToByteArray(s);
        byte chk_sum = 0;
        for (byte b : bytes) chk_sum += b;
        chk_sum = (byte)(0 - chk_sum);
        bytes = ArrayUtils.add(bytes, chk_sum);
        return SmartUtil.byteArrayToHexString(bytes);
    }

    /**
     * Pads the command to 30 characters so the "#" comments line up; the three-argument form adds
     * a 40-wide description and a right-aligned 10-wide value.
     */
    private String formatLine(String one, String two) {
        return String.format("%-30s # %s\r\n", one, two);
    }
    private String formatLine(String one, String two, String three) {
        return String.format("%-30s # %-40s : %10s\r\n", one, two, three);
    }

    /**
     * Maps the two restore flags to the code placed before each interface value: master defaults,
     * factory settings, or a plain switch without restore.
     */
    private String restore() {
        if (doRestore) {
            if (masterRestore) {
                return "7FFB";
            }
            return "7FFC";
        }
        return "0001";
    }

    /**
     * Chooses the commit line from copyToLevel; COPY_TO_USER falls to the default, the same
     * user-area save the trailer writes.
     */
    private String commit() {
        switch (copyToLevel) {
            case COPY_TO_FACTORY:
                return formatLine(addChecksum("7FFE01"),"Commit interface to factory");
            case COPY_TO_USER_AND_FACTORY:
                return formatLine(addChecksum("7FFF01"), "Commit interface to user AND factory");
            default:
                return formatLine(addChecksum("7FFD01"), "Save interface to user area");
        }
    }

    /**
     * Builds the comment's value column from the raw hex value: enumerated parameters show their
     * view text, type 10 shows the hex read as decimal, and other types have whole "00" pairs
     * trimmed from both ends. Any exception from a lookup or parse is logged, and the return in
     * finally yields what was built so far, usually the empty string.
     */
    private String getDisplayText(String value, Parameter paramDetails){
        String returnValue = "";
        try {
            try {
                if (value != null && paramDetails != null) {
                    switch (paramDetails.getParamType()) {
                        case 1: { // enumerated parameter
                            ParameterIntEnum paramEnum = (ParameterIntEnum) paramDetails;
                            ViewValue viewValue = paramEnum.listForView.get(value);
                            returnValue = viewValue.getView();
                            break;
                        }
                        case 10: // numeric parameter stored as hex
                            // For example "001E" becomes "30".
                            returnValue = String.valueOf(Integer.parseInt(value,16));
                            break;
                        default:
                            returnValue = value;
                            // For example "00414200" becomes "4142"; an all-zero value such as
                            // "0000" ends as the empty string.
                            while (returnValue.startsWith("00"))
                                returnValue = returnValue.substring(2);
                            while (returnValue.endsWith("00")) {
                                returnValue = returnValue.substring(0, returnValue.length() - 2);
                            }
                            break;
                    }
                }
            } catch (Exception e){
                log.debug("Failed to find display text for param: " + paramDetails.getName() + " " + e.toString());
            }
        } finally {
            return returnValue;
        }

    }


}
