/*
 * Shows a modal dialog that captures 2D images from a DeviceMuseo through a ReadImageTaskMuseo and
 * shows each image as a new tab. The capture-mode toggle buttons and a free-text field send
 * command strings on a background worker, always sending "40" first. The brightness and contrast
 * sliders push their values into the task and resend the current mode when it is "11" or "21".
 * When the task reports an image, imageReadyAction takes or reads the bytes, renders them into a
 * tab on the event thread, then waits out IMG_RQ_TOUT before resetting the button icons. Callers
 * build the dialog with get, call a start variant before capturing and the matching stop variant
 * afterwards; main is a separate console capture run.
 */
package legacy.smart.swing.component;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.imagevisualizer.ImageVisualizer;
import legacy.smart.swing.imagevisualizer.ImageVisualizerPane;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Capture ed in 2D image
 */
public class JViewImageMuseoPanel extends JDialog {

   static Logger log = LogManager.getLogger(JViewImageMuseoPanel.class.getName());

   /**
    * Index 0 always holds the welcome tab, and image tabs are appended after it; imageReady keeps
    * the total at ten or fewer.
    */
   private CloseableTabbedPane jTP;
   private JTextField jTextFieldSend;
   private Connection connection;
   private ReadImageTaskMuseo readImageTask;
   private DeviceManager deviceManager;
   private DeviceMuseo deviceMuseo;
   private Window parent;
   /**
    * A new monitor is created on each imageReady call and is shared with the progress callback
    * inside that call.
    */
   private JmProgressMonitor monitor = null;
   /**
    * imageViewIcon marks an idle mode button, and imageViewIcomRun marks the selected one;
    * setButtonIcon switches between them.
    */
   private ImageIcon imageViewIcon = JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE"));
   private ImageIcon imageViewIcomRun = JUtil.getIcon("image_view_run.gif");

   private JToggleButton jButtonAuto = new JToggleButton();
   private JToggleButton jButtonOnTrigger = new JToggleButton();
   private JToggleButton jButtonOnDecode = new JToggleButton();
   /**
    * Holds whatever string sendCommand last sent, including text typed in the field;
    * setButtonIcon(null) and changeExposureValue read it to restore or resend the mode.
    */
   private String captureMode = "40";
   /**
    * Set by old_start or start2 and read by old_stop or stop2 to decide whether to restore the
    * interface setting; both pairs share it.
    */
   private boolean nonUsbComOrRS232Std=false;
   /**
    * Holds the part of the start2 reply from index 2 onwards; stop2 appends it to "$HA" to restore
    * the setting.
    */
   private String intefaceStart = null; 

   /**
    * Last committed slider values in the range -100..100; they change only when a slider is not
    * being dragged, and resetBC sets them back to 0.
    */
   private int brightness = 0;
   private int contrast = 0;

   private JSlider jSlBrightness;
   private JSlider jSlContrast;

   private JLabel jLBrightness;
   private JLabel jLContrast;
   private JLabel jLBrightnessValue;
   private JLabel jLContrastValue;
   private String labelBrightness;
   private String labelContrast;

   /**
    * The task calls back here in one of two ways: imageReady directly, which makes this code read
    * the image from the task, or addImage, which passes in bytes already read.
    */
   private ImageReadyAction imageReadyAction = new ImageReadyAction() {

      /** The image the task read itself and handed on by addImage; null: read it here. */
      private byte[] handed = null;

      // Takes the handed bytes and clears the field, so a later direct call does not show the same
      // image again.
      public void imageReady() {
         byte[] rxByte = handed;
         handed = null;

         try {

            // The monitor is modal over the parent window and is stopped in finally whether the
            // read succeeds or fails.
            monitor = ProgressUtil.createModalProgressMonitor(parent);

            monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
            log.debug("start read image");

            // The progress callback only shows the count it is given; isStopped returning false
            // means the read cannot be cancelled from this monitor.
            if (rxByte == null) rxByte = readImageTask.getImage(new ProgressMonitorInterface() {

               public void setCurrent(String status, int current) {

                  monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL")
                          + " (" + current + ")");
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
            // The timestamp is taken after the read, so the wait below counts from the start of
            // rendering, not from the request.
            long timeS = System.currentTimeMillis();
            monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));

            log.debug("rendering image of " + rxByte.length);


            // The pane is built from the raw bytes off the event thread; its getFormat result
            // becomes part of the tab title.
            final ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);

            // The tabs change on the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {
               public void run() {
                  // With ten tabs (the welcome tab plus nine images), index 1, the oldest image,
                  // is removed before the new one is added, so the count stays at ten.
                  int numTab = jTP.getTabCount();

                  if (numTab >= 10) {
                     jTP.removeTabAt(1);
                  }

                  jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "."
                          + iview.getFormat(), iview);

                  jTP.setSelectedIndex(jTP.getTabCount() - 1);
                  iview.setTab(jTP);
                  iview.setFit();
               }
            });

            // Keeps the modal monitor up until IMG_RQ_TOUT ms have passed since timeS, polling
            // every 50 ms; if rendering already took that long, the loop does not run.
            monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
            while (System.currentTimeMillis() - timeS < ReadImageTaskMuseo.IMG_RQ_TOUT) {
               Thread.sleep(50);
            }
         } catch (Exception ex) {
            JException.showException(ex);
         } finally {
            setButtonIcon(null);
            ProgressUtil.stopMonitor(monitor);
         }
      }

      public void updateVideoImage(java.awt.Image imageToShow) {
      }

      // Runs imageReady synchronously on the calling thread, with the given bytes used in place of
      // a fresh read.
      public void addImage(byte[] rxByte, ReadImageTaskMuseo.ImageInfo imageInfo) {
         handed = rxByte;
         imageReady();
      }

      public void errorHandling(String errMsg) {
         throw new UnsupportedOperationException("Not supported yet.");
      }
   };

   /**
    * Retrieve a new instance of JViewImageMuseoPanel owned by the active window.
    *
    * @return a new JViewImageMuseoPanel
    */
   public static JViewImageMuseoPanel get(DeviceManager _deviceManager) throws Exception {

      // A Frame owner uses the Frame constructor; any other window is cast to Dialog, so a window
      // that is neither throws ClassCastException.
      Window window = ActiveWindowTracker.findActiveWindow();
      if (window instanceof Frame) {
         return new JViewImageMuseoPanel((Frame) window, _deviceManager);
      } else {
         return new JViewImageMuseoPanel((Dialog) window, _deviceManager);
      }
   }

   /**
    * Retrieve a new instance of JViewImageMuseoPanel owned by the given window.
    *
    * @return a new JViewImageMuseoPanel
    */
   public static JViewImageMuseoPanel get(Window window, DeviceManager _deviceManager) throws Exception {

      if (window instanceof Frame) {
         return new JViewImageMuseoPanel((Frame) window, _deviceManager);
      } else {
         return new JViewImageMuseoPanel((Dialog) window, _deviceManager);
      }
   }

   /**
    * Both constructors make the dialog modal over its owner before init builds it.
    */
   protected JViewImageMuseoPanel(Frame parent, DeviceManager _deviceManager) throws Exception {
      super(parent, true);
      this.parent = parent;
      init(_deviceManager);
   }

   protected JViewImageMuseoPanel(Dialog parent, DeviceManager _deviceManager) throws Exception {
      super(parent, true);
      this.parent = parent;
      init(_deviceManager);
   }

   /**
    * deviceManager must be set before getTerminalPane reads its configuration, and the device must
    * be a DeviceMuseo or the cast fails; the task is created last, because listeners only use it
    * when events fire.
    */
   private void init(DeviceManager _deviceManager) throws Exception {
      deviceManager = _deviceManager;
      connection = deviceManager.getDevice().getConnection();
      deviceMuseo = (DeviceMuseo) deviceManager.getDevice();

      initComponents();
      setLayout(new BorderLayout());
      setMinimumSize(new Dimension(1, 1));
      jTP = new CloseableTabbedPane();

      JPanel jpWelcome = new JPanel(new BorderLayout());
      final String title = LRes.getString("IMAGEVISUALIZER_TITLE_MUSEO");

      JLabel jlWelcome = new JLabel(title);
      jlWelcome.setHorizontalAlignment(JLabel.CENTER);
      jpWelcome.add(jlWelcome, BorderLayout.CENTER);
      // The welcome tab has an empty title and only an icon, and the tab-removal logic in
      // imageReady never touches it.
      jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")), jpWelcome);

      add(jTP, BorderLayout.CENTER);
      add(getTerminalPane(), BorderLayout.SOUTH);
      add(getCommandPane(), BorderLayout.NORTH);
      setTitle(" " + title);
      readImageTask = new ReadImageTaskMuseo(connection, imageReadyAction);
   }

   private JComponent getCommandPane() {

      // Four columns separated by 3dlu gaps; each row takes four appends: name label, value label,
      // slider, reset button.
      FormLayout layout = new FormLayout(
              "right:pref, 3dlu,  right:pref, 3dlu, left:max(p;400px), 3dlu, left:pref, ");
      DefaultFormBuilder builder = getFormBuilder(layout, false);
      JPanel buttonPanel = builder.getPanel();

      labelBrightness = LRes.getString("CAPTUREIMAGE_BRIGHTNESS");
      labelContrast = LRes.getString("CAPTUREIMAGE_CONTRAST");

      jLBrightness = new JLabel(labelBrightness + ": ");
      jLContrast = new JLabel(labelContrast + ": ");

      String LabelResetValue = LRes.getString("CAPTUREIMAGE_RESET_VALUE");

      JButton jbResetBrig = new JButton(LabelResetValue, JUtil.getIcon("reset_value.gif"));
      jbResetBrig.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            // Setting the slider to 0 fires its change listener, so a reset goes through the same
            // path to the task as a drag.
            jSlBrightness.setValue(0);
         }
      });

      JButton jbResetContrast = new JButton(LabelResetValue, JUtil.getIcon("reset_value.gif"));
      jbResetContrast.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            jSlContrast.setValue(0);
         }
      });

      jLBrightnessValue = new JLabel(makeLabelExposure(brightness));
      jLContrastValue = new JLabel(makeLabelExposure(contrast));

      // A monospaced font keeps the value label the same width as its text changes.
      jLBrightnessValue.setFont(new Font("Courier New", Font.PLAIN, 13));
      jLContrastValue.setFont(new Font("Courier New", Font.PLAIN, 13));

      jSlBrightness = createJSlider();
      jSlContrast = createJSlider();

      builder.append(jLBrightness);
      builder.append(jLBrightnessValue);
      builder.append(jSlBrightness);
      builder.append(jbResetBrig);

      builder.append(jLContrast);
      builder.append(jLContrastValue);
      builder.append(jSlContrast);
      builder.append(jbResetContrast);

      buttonPanel.setBorder(BorderFactory.createEmptyBorder(
              10, 10, 10, 10));

      return buttonPanel;
   }

   /**
    * Pads the absolute value to at least two digits and adds a sign, with a space for zero so the
    * widths match: 5 gives "+05%", -100 gives "-100%", 0 gives " 00%".
    */
   private String makeLabelExposure(int value) {
      String vs = "" + Math.abs(value);
      vs = StringUtils.leftPad(vs, 2, "0");

      if (value == 0) {
         vs = " " + vs;
      } else if (value < 0) {
         vs = "-" + vs;
      } else {
         vs = "+" + vs;
      }

      return vs + "%";
   }

   protected DefaultFormBuilder getFormBuilder(FormLayout layout, boolean debugForm) {

      DefaultFormBuilder builder;
      if (debugForm) {
         builder = new DefaultFormBuilder(layout, new FormDebugPanel());
      } else {
         builder = new DefaultFormBuilder(layout);
      }
      return builder;
   }

   /**
    * Create a horizontal slider ranging from -100 to 100.
    *
    * @return the new JSlider
    */
   private JSlider createJSlider() {

      // Both sliders use this range with 0 as the start value, matching the reset buttons and
      // resetBC.
      JSlider jSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);

      jSlider.setMajorTickSpacing(25);
      jSlider.setMinorTickSpacing(5);
      jSlider.setPaintTicks(true);
      jSlider.setPaintLabels(true);

      // The width is fixed at 400 to fill the max(p;400px) column of the command pane.
      Dimension dim = jSlider.getPreferredSize();
      dim.width = 400;

      jSlider.setPreferredSize(dim);
      jSlider.setMinimumSize(dim);

      // One listener on each slider reads both sliders. The value labels refresh on every event,
      // but a value is committed only when its slider is not adjusting, and changeExposureValue
      // runs only if a committed value changed. For example, dragging brightness from 0 to 30
      // updates the label during the drag; on release 30 differs from 0, so brightness is
      // committed and sent once.
      jSlider.addChangeListener(new ChangeListener() {

         public void stateChanged(ChangeEvent e) {
            int _brightness = brightness;
            int _contrast = contrast;

            jLContrastValue.setText(makeLabelExposure(jSlContrast.getValue()));
            jLBrightnessValue.setText(makeLabelExposure(jSlBrightness.getValue()));

            if (!jSlBrightness.getValueIsAdjusting()) {
               _brightness = jSlBrightness.getValue();
            }

            if (!jSlContrast.getValueIsAdjusting()) {
               _contrast = jSlContrast.getValue();
            }

            if (_brightness != brightness
                    || _contrast != contrast) {
               contrast = _contrast;
               brightness = _brightness;

               jLContrastValue.setText(makeLabelExposure(jSlContrast.getValue()));
               jLBrightnessValue.setText(makeLabelExposure(jSlBrightness.getValue()));

               changeExposureValue();
            }
         }
      });

      return jSlider;
   }

   /**
    * Clears all three buttons first. With null, the state is restored from captureMode: "11" or
    * "21" marks its button and "00" leaves all of them off. With a command, "00", "11" or "21"
    * marks the matching button. Any other string, such as "40", leaves all three off.
    */
   private void setButtonIcon(String command) {
      jButtonAuto.setIcon(imageViewIcon);
      jButtonOnTrigger.setIcon(imageViewIcon);
      jButtonOnDecode.setIcon(imageViewIcon);

      jButtonAuto.setSelected(false);
      jButtonOnTrigger.setSelected(false);
      jButtonOnDecode.setSelected(false);

      if (command == null) {
         if (captureMode.equals("00")) {
            jButtonAuto.setIcon(imageViewIcon);
            jButtonAuto.setSelected(false);
         } else if (captureMode.equals("11")) {
            jButtonOnTrigger.setIcon(imageViewIcomRun);
            jButtonOnTrigger.setSelected(true);
         } else if (captureMode.equals("21")) {
            jButtonOnDecode.setIcon(imageViewIcomRun);
            jButtonOnDecode.setSelected(true);
         }
      } else {
         if (command.equals("00")) {
            jButtonAuto.setIcon(imageViewIcomRun);
            jButtonAuto.setSelected(true);
         } else if (command.equals("11")) {
            jButtonOnTrigger.setIcon(imageViewIcomRun);
            jButtonOnTrigger.setSelected(true);
         } else if (command.equals("21")) {
            jButtonOnDecode.setIcon(imageViewIcomRun);
            jButtonOnDecode.setSelected(true);
         }
      }
   }

   private JComponent getTerminalPane() {

      jTextFieldSend = new JTextField();

      // Pressing Enter sends the typed text, or "\r" if the field is empty; that text also becomes
      // captureMode.
      jTextFieldSend.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent evt) {
            String text = jTextFieldSend.getText();

            if (text == null || text.length() == 0) {
               text = "\r";
            }
            sendCommand(text);
         }
      });

      // Each toggle sends its own code when it becomes selected and "40" when it is deselected.
      jButtonAuto.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent evt) {
            JToggleButton jb = (JToggleButton) evt.getSource();
            String cmd = jb.isSelected() ? "00" : "40";
            sendCommand(cmd);
         }
      });

      jButtonOnTrigger.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent evt) {
            JToggleButton jb = (JToggleButton) evt.getSource();
            String cmd = jb.isSelected() ? "11" : "40";
            sendCommand(cmd);
         }
      });

      jButtonOnDecode.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent evt) {
            JToggleButton jb = (JToggleButton) evt.getSource();
            String cmd = jb.isSelected() ? "21" : "40";
            sendCommand(cmd);
         }
      });

      // Sets the initial button state from captureMode, which starts as "40", so all three buttons
      // begin off.
      setButtonIcon(null);

      JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
      jButtonAuto.setText(LRes.getString("IMAGE_CAPTURE_AUTO"));
      buttonPane.add(jButtonAuto);

      jButtonOnTrigger.setText(LRes.getString("IMAGE_CAPTURE_TRIGGER"));
      buttonPane.add(jButtonOnTrigger);

      jButtonOnDecode.setText(LRes.getString("IMAGE_CAPTURE_DECODE"));

      // The decode button is shown only when the configuration flag is false; its listener is
      // attached either way.
      if (!deviceManager.getConf().disableOnDecodeLabel) {
         buttonPane.add(jButtonOnDecode);
      }

      buttonPane.add(jTextFieldSend);

      return buttonPane;
   }

   /**
    * Passes the committed values to the task; the mode is resent only when it is "11" or "21", and
    * in any other mode only the task values change.
    */
   private void changeExposureValue() {

      System.out.println("changeExposureValue: " + brightness + ", " + contrast);
      System.out.println("captureMode: " + captureMode);
      readImageTask.setContrastAndBrightness(contrast, brightness);

      if (captureMode.equals("21")
              || captureMode.equals("11")) {

         sendCommand(captureMode);
      }

   }

   /**
    * captureMode and the button icons are updated immediately on the calling thread, while the
    * worker sends "40" and then the command in the background; a send failure is shown but does
    * not undo the button state.
    */
   private void sendCommand(final String command) {
      captureMode = command;

      SwingWorker worker = new SwingWorker() {

         public Object construct() {
            try {
               try {
                  readImageTask.sendMsg("40");
                  readImageTask.sendMsg(command);

               } catch (Exception ex) {

                  JException.showException(ex);
               }
            } finally {
            }
            System.out.println("sendCommand end");
            return null;
         }
      };
      worker.start();
      setButtonIcon(command);
   }

   /**
    * Zeroes the fields and the task values without moving the sliders, so the next slider change
    * is compared against 0.
    */
   public void resetBC() {

      contrast = 0;
      brightness = 0;
      System.out.println("changeExposureValue: " + brightness + ", " + contrast);
      System.out.println("captureMode: " + captureMode);
      readImageTask.setContrastAndBrightness(contrast, brightness);
   }

   /**
    * Takes the device out of configuration, starts the reading task and zeroes exposure; stop
    * reverses these steps.
    */
   public void start() throws Exception {

      deviceMuseo.exitConfigLight();

      readImageTask.startRead();
      resetBC();

   }

   /**
    * "40" is sent directly rather than through sendCommand, so captureMode and the buttons keep
    * their last state.
    */
   public void stop() throws Exception {

      readImageTask.stopRead();
      resetBC();
      readImageTask.sendMsg("40");
      deviceMuseo.enterConfig();
   }

   /**
    * Queries the interface setting; if the reply contains "35" the flag is set and "$HA47" is
    * sent. "$HA47" is then sent again either way, before the device leaves configuration and
    * reading starts.
    */
   public void old_start() throws Exception {

      String interfaceSelected = connection.sendReceive("$hA");
      if(StringUtils.contains(interfaceSelected,"35")) {
         nonUsbComOrRS232Std=true;
         connection.sendReceive("$HA47");
        }

      connection.sendReceive("$HA47");
      deviceMuseo.exitConfigLight();
      log.error("test connection");
      connection.sendReceive("$+$!");
      readImageTask.startRead();
      resetBC();

   }

   /**
    * Restores "$HA35" only when old_start set the flag.
    */
   public void old_stop() throws Exception {

      readImageTask.stopRead();
      resetBC();
      readImageTask.sendMsg("40");
      deviceMuseo.enterConfig();
      if(nonUsbComOrRS232Std) {
         //ripristino setup interfaccia
         connection.sendReceive("$HA35");
      }
   }

   /**
    * The interface reply is saved in intefaceStart and the flag, so stop2 can send it back after
    * capture.
    */
   public void start2() throws Exception {
      String interfaceSelected = connection.sendReceive("$hA");
      log.error("interfaceSelected: "+interfaceSelected);
      // The branch runs unless the reply contains "05" or "47". A null reply or one shorter
      // than two characters throws at substring. The list lookup compares the substring, not the
      // whole reply.
      if(!(  StringUtils.contains(interfaceSelected,"05") ||
             StringUtils.contains(interfaceSelected,"47"))) {
         intefaceStart = interfaceSelected.substring(2);
         log.error("interfaceSelected non USB-COM o Rs232: "+intefaceStart);
         nonUsbComOrRS232Std=true;
         // Codes in this list are switched with "$HA47" and all others with "$HA05"; for example,
         // a substring of "2B" sends "$HA47", and "12" sends "$HA05".
         List<String> usbInterfaceList = Arrays.asList("47","45","44","35","2B","2C");
         if(usbInterfaceList.contains(intefaceStart)) {
            //interfaccia tipo usb
            log.error("interfaccia tipo usb");
            connection.sendReceive("$HA47");
         } else{
            //interfaccia tipo RS 232
            log.error("interfaccia tipo RS 232");
            connection.sendReceive("$HA05");
        }
      }
      deviceMuseo.exitConfigLight();

      readImageTask.startRead();
      resetBC();
   }

   /**
    * After stopping and re-entering configuration, resends "$HA" plus the saved code, but only if
    * the flag is set.
    */
   public void stop2() throws Exception {

      readImageTask.stopRead();
      resetBC();
      readImageTask.sendMsg("40");
      deviceMuseo.enterConfig();
      if(nonUsbComOrRS232Std) {
         //ripristino setup interfaccia
         connection.sendReceive("$HA" + intefaceStart);
      }
   }

   /**
    * Adds the toolbar to the top of the content pane.
    */
   private void initComponents() {

      // The toolbar goes to the NORTH of the content pane before init adds the other panes.
      jToolBar1 = new JToolBar();

      getContentPane().add(jToolBar1, BorderLayout.NORTH);
   }

   private javax.swing.JToolBar jToolBar1;

   /**
    * Standalone run: opens a connection from a fixed spec, sends one command and clears the input,
    * then sends the capture command and waits for a reply starting with IRDY. Once the image is
    * ready, it requests the transfer, reads the image by XM1K on a serial link or by getImage
    * otherwise, writes the bytes to a file and saves a copy through ImageVisualizer; finally
    * always exits the JVM.
    */
   public static void main(String[] args) throws Exception {
      try {
         Connection connection = null;
         boolean usb = true;
         if (usb) {
            connection = Connection.get("RS232:COM6:9600:N:8:1");
            connection.setUSBCOM();
         } else {
            connection = Connection.get("RS232:COM6:9600:N:8:1");
         }

         connection.setMuseo(true);

         String tx = "$*$!";
         String respone = connection.sendReceive(tx);
         System.out.println(tx + ": " + respone);

         connection.clearRx(-1L);

         String HOST_CMD_CAPTURE = "x";
         String HOST_CMD_CAPTURE_ON_TRIGGER = "y";
         String HOST_CMD_CAPTURE_ON_DECODE = "w";
         String HOST_CMD_IMG_TX = "z";
         String IMG_RDY_MSG = "IRDY";
         int IMG_CAPTURE_TOUT = 5000;
         int IMG_RQ_TOUT = 2000;

         for (int i = 0; i < 1; i++) {
            connection.send(HOST_CMD_CAPTURE);

            long time = System.currentTimeMillis();
            long timeout = IMG_CAPTURE_TOUT;

            // The fixed 10000 ms replaces IMG_CAPTURE_TOUT as the wait for the ready message.
            timeout = 10000;

            boolean imageReady = false;

            // Polls every 250 ms until a received chunk starts with IMG_RDY_MSG or the timeout
            // passes; null chunks are skipped.
            while (imageReady == false && (System.currentTimeMillis() - time) < timeout) {
               byte[] b = connection.receive();

               if (b != null) {
                  String bs = new String(b);

                  System.out.println(i + " bs: " + bs);
                  if (bs.startsWith(IMG_RDY_MSG)) {
                     imageReady = true;
                  }
               }
               Thread.sleep(250);
            }

            if (imageReady) {
               connection.send(HOST_CMD_IMG_TX);

               byte[] image = null;
               {

                  ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);

                  // For a link that is not USB-COM, the connection is cast to HHRSerial and the
                  // XM1K transfer is started before receiving.
                  if (!connection.isUSBCOM()) {
                     HHRSerial serial = (HHRSerial) connection;
                     serial.startXM1KMuseo2D();
                     image = serial.receiveXM1K(monitor);

                  } else {
                     image = getImage(null, connection);
                  }
               }

               System.out.println("image: " + image.length);


               FileUtil.writeByteFully(new File("c://temp/Aladdin_HP/Gryphon_GD44xxR96_xxxx.bmp"), image);

               ImageVisualizer imageVisualizer =
                       new ImageVisualizer(image);

               String format = imageVisualizer.getFormat();
               System.out.println("format: " + format);
               imageVisualizer.saveFile("c://temp/Aladdin_HP/imageV.bmp");
            }
         }


      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         System.exit(0);
      }
   }

   /**
    * Reads the whole image in a single receiveImage call on the connection and logs its length;
    * the monitor is wrapped by SafeMonitor.
    */
   public static byte[] getImage(ProgressMonitorInterface monitor, Connection connection) throws Exception {
      monitor = SafeMonitor.getSafeMonitor(monitor);

      System.out.println("image read by connection.receiveImage()");
      byte[] image = connection.receiveImage();

      System.out.println("image read: " + image.length);

      return image;
   }
}
