/*
 * Runs a firmware upgrade on a device for a remote client. getImmediateResponse resolves the
 * firmware file, from FILENAME or from inline project XML written to a temp file, and answers at
 * once. startTask then upgrades on its own thread, reports progress through setNamedstatus and
 * setPercentcomplete, and ends with an ACK or NACK from sendResponse. stopTask only sets stop,
 * which the monitor given to Upgrade.upgradeFirmware returns from isStopped, and these fields are
 * shared between the request thread and the worker.
 */
package legacy.smart.remote.command;

import java.io.File;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.upfirmware.Upgrade;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.util.FileUtil;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class UpgradeFirmwareCommand extends RemoteCommand {

    /**
     * Path of the firmware file; while it is null the worker skips the upgrade but still completes
     * and replies.
     */
    private String fileDFW = null;
    private boolean stop = false;
    /**
     * Result code of Upgrade.upgradeFirmware: sendResponse maps 0 to ACK and 1, 2, 3 to named
     * NACKs. It stays -1 if the upgrade never ran, and then the reply gets neither element.
     */
    private int endUpgrade = -1;
    /**
     * Set when the device cannot be reached; it takes precedence over endUpgrade in sendResponse
     * and skips the upgrade.
     */
    private String error = null;

    public UpgradeFirmwareCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(final TaskComplete tc) {
        Thread t = new Thread() {
            @Override
            public void run() {
                if (fileDFW != null) {
                    Connection connection = null;
                    try {
                        ProgressMonitorInterface monitor = new ProgressMonitorInterface() {

                            @Override
                            public void setCurrent(String status, int current) {
                                // Current 40, for example, gives named status "sending firmware
                                // 40%" and percent complete "40".
                                setNamedstatus("sending firmware " + current + "%");
                                setPercentcomplete(current + "");
                            }

                            @Override
                            public void setCurrent(String status) {
                                setNamedstatus("sending firmware");
                            }

                            @Override
                            public boolean isStopped() {
                                return stop;
                            }

                            @Override
                            public boolean isConsole() {
                                return true;
                            }
                        };
                        String port = getValue("CONNECTION");
                        // Defaults to the application block only, and a missing or unrecognised
                        // BLOCK value keeps that default.
                        boolean withApplication = true;
                        boolean withBoot = false;
                        String block = getValue("BLOCK");
                        if (StringUtils.equalsIgnoreCase(block, "APPLICATION")) {
                            withApplication = true;
                            withBoot = false;
                        } else if (StringUtils.equalsIgnoreCase(block, "BOOT")) {
                            withApplication = false;
                            withBoot = true;
                        } else if (StringUtils.equalsIgnoreCase(block, "ALL")) {
                            withApplication = true;
                            withBoot = true;
                        }
                        boolean checkPid = true;
                        String checkPidS = getValue("CHECKPID");
                        if (StringUtils.equalsIgnoreCase(checkPidS, "false")) {
                            checkPid = false;
                        }
                        HHRSerialUtility.clearPortList();
                        boolean isUsbCom = false;
                        String isUsbComS = getValue("IS_USB_COM");
                        if (StringUtils.equalsIgnoreCase(isUsbComS, "true")) {
                            isUsbCom = true;
                        }

                        // For USB COM devices the serial port is first opened at 9600 8N1 and the
                        // device identified. If it answers, a command is sent, the thread waits
                        // one second, and the upgrade then targets USB-HID instead of the serial
                        // port.
                        if (isUsbCom) {
                            String connectionLine = "RS232:" + port + ":9600:N:8:1";
                            try {
                                connection = Connection.get(connectionLine);
                                String id = Connection.readIdentification(connection);
                                // An empty identification counts as no device and sets error, so
                                // the upgrade below is skipped.
                                if (StringUtils.isEmpty(id)) {
                                    error = "DEVICE NOT FOUND ON CONNECTION " + port;
                                } else {
                                    System.out.println("reset device to USB-HID $?#G1");
                                    connection.sendReceive("$S,i");
                                    Thread.sleep(1000);
                                    port = "USB-HID";
                                }
                            } catch (Exception x) {
                                x.printStackTrace();
                                error = "DEVICE NOT FOUND ON CONNECTION " + port;
                            }
                        }

                        if (error == null) {
                            // COMPLETE and 100 are set whatever code the upgrade returned; that
                            // code only shapes the final reply.
                            endUpgrade = Upgrade.upgradeFirmware(port, fileDFW, withApplication, withBoot, checkPid, monitor);
                            setNamedstatus("COMPLETE");
                            setPercentcomplete("100");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The callback fires before the reply is sent, and runs even when no file was set
                // or an exception occurred.
                if (tc != null) {
                    tc.complete(UpgradeFirmwareCommand.this);
                }
                sendResponse();
            }

        };
        t.start();
    }

    @Override
    public void stopTask(final TaskComplete tc) {
        stop = true;
    }

    /**
     * Builds the final reply for this command id and sends it on out. It then calls
     * RemoteUtil.removeCommand, and send failures are printed but the removal still happens.
     */
    private void sendResponse() {
        String rs = "<" + getCommandName() + ">\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n";
        if (error != null) {
            rs += "<NACK>" + error + "</NACK>";
        } else {
            switch (endUpgrade) {
                case 0:
                    rs += "<ACK/>";
                    break;
                case 1:
                    rs += "<NACK>FIRMWARE_DATA_ERROR</NACK>";
                    break;
                case 2:
                    rs += "<NACK>PORT_ERROR</NACK>";
                    break;
                case 3:
                    rs += "<NACK>FIRMWARE_UPGRADE_ERROR</NACK>";
                    break;
            }
        }
        rs += "</" + getCommandName() + ">";
        try {
            RemoteUtil.sendMessage(out, rs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RemoteUtil.removeCommand(this);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);
        try {
            String fileName = getValue("FILENAME");
            if (StringUtils.isNotBlank(fileName)) {
                this.fileDFW = fileName;
            } else {
                // Without a file name the firmware comes inline: the project XML value gets an XML
                // declaration prepended and is written to a temp file, whose absolute path is
                // used.
                String stream = getXMLValue("project");
                File tempFile = FileUtil.createTempFile("remoteDFW");
                stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
                FileUtil.writeEntireFile(tempFile, stream);
                this.fileDFW = tempFile.getAbsolutePath();
            }
            return getStandardImmediateResponse();
        } catch (Exception ex) {
            ex.printStackTrace();
            return getStandardImmediateResponseNack(ex.getMessage());
        }
    }
}
