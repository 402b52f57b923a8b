/*
 * Upgrades a reader's firmware from a DFW file, choosing one of three paths from the file's linear
 * flag and the port name. Linear firmware goes over a COM port with a reset, handshake and
 * download sequence, or the same sequence over a USB-HID interface. Other firmware goes over a
 * serial connection that streams the decoded hex image with XModem-1K. Each path returns a boolean
 * that upgradeFirmware turns into an int code. The caller's monitor receives progress text and is
 * polled through isStopped between steps to abandon the upgrade, and the HID path shares the
 * static pidHID with its USB-HID task's callbacks.
 */
package legacy.smart.hhr.upfirmware.linear;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.Upgrade2D;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

public class UpgradeLinearCommand {

  // errori;
  final static int FIRMWARE_UPGRADE_OK = 0;
  /**
   * upgradeFirmware also returns this code when a transfer fails, so 1 covers both an unreadable
   * file and a failed upgrade.
   */
  final static int FIRMWARE_DATA_ERROR = 1;
  final static int PORT_ERROR = 2;
  final static int FIRMWARE_UPGRADE_ERROR = 1;

  /**
   * Returns true only when a pid is obtained by automatic or manual reset, the download completes
   * and waitInstallation1D10 returns 0. A stop request seen after the reset, the manual reset or
   * the handshake returns false before the next step.
   */
  private static boolean upgradeCom(ProgressMonitorInterface monitor, String port, FirmwareData fwData, boolean withBoot) {
// invio applicazione ed eventualmente boot
    fwData.sendApplication = true;
    fwData.sendBoot = withBoot;

    UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
    try {
      try {
// ottengo autorizzazione al recovery
        String pid = upgradeFirmware.resetDevice(monitor);
        if (monitor.isStopped()) return false;
// device non configurato
        if (pid == null) {
          // tento il recovery manuale
          pid = upgradeFirmware.resetDeviceManually(monitor);
          if (monitor.isStopped()) return false;
        }
        // Both the automatic and the manual reset returned no pid.
        if (pid == null) {
          return false;
        }

// eseguo l'handshake
        upgradeFirmware.joinDevice(monitor, false);
// download applicazione
        if (monitor.isStopped()) return false;
        upgradeFirmware.upgradeLinearDownload(monitor);
// terminate application
        int result = upgradeFirmware.waitInstallation1D10(monitor);
        if (result == 0) {
          return true;
        }
        else {
          return false;
        }

      }
      catch (Exception x) {
        x.printStackTrace();
        // For any failure except an IOException, the installation wait still runs once; its own
        // errors are only printed and the result stays false.
        if (upgradeFirmware != null && !(x instanceof IOException)) {
          try {
            upgradeFirmware.waitInstallation1D10(monitor);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        return false;
      }
    }
    finally {
    }
  }

  /**
   * Set by the HID task's found callback and cleared by its lost callback; null means no interface
   * is present. Being static, it is shared by every HID upgrade in the process.
   */
  private static String pidHID = null;
  /**
   * Waits for the HID task to report an interface, suspends the search, then runs join, download
   * and end on UpgradeFirmwareHid. Timeout, interruption, stop request or any exception gives
   * false.
   */
  private static boolean upgradeHid(ProgressMonitorInterface monitor, FirmwareData fwData, boolean withBoot) {
// attivo gestione Usb-Hid
    UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
      public void hidFound(String pid) {
        pidHID = pid;
      }

      public void hidLose() {
        pidHID = null;
      }
    });
    // abilito la ricerca perpetua di interfacce USB-HID
    usbHidTask.setSuspendFind(false);

// attendo la presenza di una interfaccia USB-HID
    long time = System.currentTimeMillis();
    // The wait ends at the first of: 15000 ms elapsed (about 60 polls of 250 ms), a pid reported,
    // or a stop request.
    while (System.currentTimeMillis() - time < 15000 && pidHID == null && !monitor.isStopped()) {
      try {
        monitor.setCurrent(LRes.getString("WAIT_HID"));
        Thread.sleep(250);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
        return false;
      }
    }

// blocco la ricerca perpetua di interfacce USB-HID
    usbHidTask.setSuspendFind(true);
    // Reached after a timeout or a stop without any interface found; the search is already
    // suspended.
    if (pidHID == null) {
      return false;
    }

    fwData.upgradeFwViaRadio = false;
// invio applicazione ed eventualmente boot
    fwData.sendApplication = true;
    fwData.sendBoot = withBoot;

    UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
    try {
      try {
// joinDevice HID
        ufHid.joinDevice(monitor);
        if (monitor.isStopped()) return false;

// download applicazione
        ufHid.upgradeLinearDownload(monitor);
// terminate application
        boolean wait = ufHid.end(5000, 50);
        // When end(5000, 50) returns false, the upgrade counts as done with no further wait.
        // Otherwise waitEnd runs and success depends only on no stop request.
        if (wait == false) return true;
        ufHid.waitEnd(monitor, 500, 50);
        if (!monitor.isStopped()) // upgrade OK
          return true;
        return false;
      }
      catch (Exception x) {
        x.printStackTrace();
        try {
          ufHid.end(5000, 50);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        return false;
      }
    }
    finally {
      // Runs on every exit, including the early returns, so the background search is always left
      // suspended.
      usbHidTask.setSuspendFind(true);
    }
  }

  /**
   * The SmartException aborts upgrade2D through its catch, which prints it and returns false.
   */
  private static void stopUpgrade(String message) throws Exception {
    throw new SmartException(message);
  }

  /**
   * Opens the port's default connection line and aborts if isUsbCom reports true. It then reads
   * the PID, optionally checks it, brings the device to its menu and sends the hex image via
   * XModem-1K. Any exception gives false, and start2DAppl runs in the finally whenever an
   * Upgrade2D was created.
   */
  private static boolean upgrade2D(FirmwareData fwData, String port, final ProgressMonitorInterface monitor) {
    final double totBlocks;
    String defConnectionLine = fwData.getDefaultConnectionLine(port);
    Connection connection = null;
    Upgrade2D upgrade = null;
    try {
      connection = Connection.get(defConnectionLine);
      connection.suspendLog(true);

      ConnectionLine.readParamList();
      upgrade = new Upgrade2D(connection, monitor);
      {
        boolean isUsb = upgrade.isUsbCom();
        if (isUsb) {
          String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
          stopUpgrade(text);
        }
      }
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
      String pid = upgrade.searchPid();
      if (pid == null) {
        throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
      }
      // With checkPid set, the device PID must equal fwData.pid ignoring case, otherwise the
      // upgrade stops and reports the PID read.
      if (fwData.checkPid) {
        if (pid.equalsIgnoreCase(fwData.pid) == false) {
          stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
        }
      }

      boolean menuFound = false;
      {
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
        menuFound = upgrade.resetDevice();

        // If the automatic reset does not reach the menu, the user is prompted and the manual
        // reset is retried every 50 ms for up to 50 seconds or until stopped. The isMuseo branch
        // casts monitor to JmProgressMonitor to show an image.
        if (menuFound == false) {
          if (fwData.isMuseo) {
            ((JmProgressMonitor)monitor).img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
            ((JmProgressMonitor)monitor).setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
          }
          else {monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));}
          long timeS = System.currentTimeMillis();
          while (System.currentTimeMillis() - timeS < 50 * 1000 && menuFound == false && !monitor.isStopped()) {
            menuFound = upgrade.resetDeviceManually();
            Thread.sleep(50);
          }
        }
      }

      if (menuFound == false) {
        throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
      }


      upgrade.startUpgrade();

      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
      {
        // Drops every non-hex character, then packs each pair into a byte: "A0 1f" becomes "A01f"
        // and bytes 0xA0, 0x1F. An odd trailing digit is ignored, since the array holds length/2
        // bytes and the loop needs two characters.
        fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] dataToSend = new byte[fwData.hex.length() / 2];

        for (int index = 0; index + 2 <= fwData.hex.length(); index += 2) {
          String hexPair = fwData.hex.substring(index, index + 2);
          dataToSend[index / 2] = (byte) Integer.parseInt(hexPair, 16);
        }
        // Whole 1024-byte blocks, used as the 100% mark for the percentage. For example, 5000
        // bytes gives 4.
        totBlocks = ( dataToSend.length / 1024 );


        // The cast assumes the default connection line yields a serial connection.
        HHRSerial serial = (HHRSerial) connection;
        serial.getInputStream();
        serial.getOutputStream();

        HHRXModem1K xm1k = new HHRXModem1K(
            serial.getInputStream(),
            serial.getOutputStream()
            );
        xm1k.open();
        xm1k.setProperty("BLOCKSIZE", "1024");
        // Shows percent sent on the caller's monitor, for example block 2 of 4 shows 50%. Its
        // isStopped is always false, so the caller's stop request is not seen by the transfer.
        xm1k.setMonitor(new ProgressMonitorInterface() {
          public void setCurrent(String status, int current) {
            int perc =  (int)( (double)current *100/totBlocks);
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
          }

          public void setCurrent(String status) {
          }

          public boolean isStopped() {
            return false;
          }

          public boolean isConsole() {
            return true;
          }
        });
        xm1k.getOutputStream().write(dataToSend);
        xm1k.getOutputStream().flush();
        xm1k.close();
      }
      Thread.sleep(1000); // pausa per attedere il riavvio del lettore
      // Success depends only on reaching this point without an exception.
      byte[] rxBuff = connection.receive();
      String answer = new String(rxBuff);
      return true;

    }
    catch (Exception x) {
      x.printStackTrace();
      return false;
    }
    finally {
      if (upgrade != null) {
        upgrade.start2DAppl();
      }
    }
  }



  /**
   * Returns FIRMWARE_DATA_ERROR if the file cannot be parsed or the chosen transfer fails. It
   * returns PORT_ERROR for a port that is neither a COM name nor, for linear firmware, a USB-HID
   * name, and FIRMWARE_UPGRADE_OK otherwise. Names match by prefix, so "COM12" takes the serial
   * path.
   */
  public static int upgradeFirmware(String port, String fileDFW, boolean withBoot, ProgressMonitorInterface monitor) {
    FirmwareData fwData = null;
    try {
      fwData = new FirmwareData(new File(fileDFW));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return FIRMWARE_DATA_ERROR;
    }
    if (fwData.linear) {
      if (port.startsWith("COM")) {
        boolean ok = upgradeCom(monitor, port, fwData, withBoot);
        if (!ok) {
          return FIRMWARE_DATA_ERROR;
        }
      }
      else if (port.startsWith("USB-HID")) {
        boolean ok = upgradeHid(monitor, fwData, withBoot);
        if (!ok) {
          return FIRMWARE_DATA_ERROR;
        }
      }
      else {
        return PORT_ERROR;
      }
    }
    else {
      if (port.startsWith("COM")) {
        boolean ok = upgrade2D(fwData, port, monitor);
        if (!ok) {
          return FIRMWARE_DATA_ERROR;
        }
      }
      else {
        return PORT_ERROR;
      }
    }
    return FIRMWARE_UPGRADE_OK;
  }

  /**
   * Returns at once; the result is only printed, so callers follow progress through the monitor.
   */
  public static void upgradeFirmwareTask(final String port, final String fileDFW, final boolean withBoot, final ProgressMonitorInterface monitor) {
    Thread upgradeTask = new Thread() {
      public void run() {
        int ret = upgradeFirmware(port, fileDFW, withBoot, monitor);
        System.out.println("upgradeFirmwareTask end: " + ret);
      }
    };
    upgradeTask.start();
  }

  /**
   * Console harness: a monitor that prints each status and never stops, then two upgrades started
   * together on separate threads, one on COM1 and one on USB-HID.
   */
  public static void main(String[] args) {

    ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
      public void setCurrent(String status, int current) {
        System.out.println(status);
      }

      public void setCurrent(String status) {
        System.out.println(status);
      }

      public boolean isStopped() {
        return false;
      }

      /**
       * per test
       * @return boolean
       */
      public boolean isConsole() {
        return true;
      }
    };

    String ports[] = {"COM1", "USB-HID"};
    String files[] = {
        "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\HERON D130_1.0.1.dfw",
        "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\GRYPHON D432_1.02.000.dfw",
        "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\LYNX_D632.dfw",
        "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\CATCHER D531 - DLL2220_1.1.0.001.DFW",
    };
    String port = ports[1];
    String file = files[0];
    boolean withBoot = false;
    upgradeFirmwareTask(ports[0], files[3], withBoot, monitor);
    upgradeFirmwareTask(ports[1], files[0], withBoot, monitor);
  }

}
