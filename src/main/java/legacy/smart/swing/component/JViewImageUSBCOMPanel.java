/*
 * Shows device images in a modal dialog by driving the connection directly, with no read task. On
 * the dialog's first activation, and each time a read button is pressed, getViewImageWorker runs
 * getViewImage in a SwingWorker. That method opens a modal progress monitor, collects bytes
 * through getImage until the line stays quiet, renders them as an ImageVisualizerPane and appends
 * a tab. getViewImage and its progress callback share the monitor field. The text field sends raw
 * commands straight to the connection, and start and stop only switch the connection's log
 * suspension on and off.
 */
package legacy.smart.swing.component;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.imagevisualizer.ImageVisualizerPane;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JViewImageUSBCOMPanel extends JDialog {

  static Logger log = LogManager.getLogger(JViewImageUSBCOMPanel.class.getName());
  private CloseableTabbedPane jTP;
  private JTextField jTextFieldSend;
  private Connection connection;
  DeviceManager deviceManager;
  Window parent;
  /**
   * Set by each getViewImage call and read by that call's progress callback, so it always holds
   * the most recently created monitor.
   */
  JmProgressMonitor monitor = null;
  /**
   * Kept in a field so that the adapter can remove itself by reference.
   */
  WindowListener listener = null;

  /**
   * When the active window is null or is not a Frame, it is cast to Dialog. A null is passed on as
   * the owner; a window that is neither a Frame nor a Dialog makes the cast throw
   * ClassCastException.
   */
  public static JViewImageUSBCOMPanel get(DeviceManager _deviceManager) throws Exception {
    Window window = ActiveWindowTracker.findActiveWindow();
    if (window instanceof Frame) {
      return new JViewImageUSBCOMPanel((Frame) window, _deviceManager);
    } else {
      return new JViewImageUSBCOMPanel((Dialog) window, _deviceManager);
    }
  }

  protected JViewImageUSBCOMPanel(Frame parent, DeviceManager _deviceManager) throws Exception {
    super(parent, true);
    this.parent = parent;
    init(_deviceManager);
  }

  protected JViewImageUSBCOMPanel(Dialog parent, DeviceManager _deviceManager) throws Exception {
    super(parent, true);
    this.parent = parent;
    init(_deviceManager);
  }

  /**
   * deviceManager and its device must be non-null and the device must have a connection, or these
   * calls throw NullPointerException before any component is built.
   */
  private void init(DeviceManager _deviceManager) throws Exception {
    this.deviceManager = _deviceManager;
    this.connection = deviceManager.getDevice().getConnection();
    initComponents();
    setLayout(new java.awt.BorderLayout());
    setMinimumSize(new Dimension(1, 1));

    jTP = new CloseableTabbedPane();
    JPanel jpWelcome = new JPanel(new BorderLayout());
    String title;
    // Both the welcome text and the dialog title depend on the connection type.
    if (connection.isUSBCOM()) {
      title = LRes.getString("IMAGEVISUALIZER_TITLE_USB_COM");
    } else {
      title = LRes.getString("IMAGEVISUALIZER_TITLE");
    }
    JLabel jlWelcome = new JLabel(title);
    jlWelcome.setHorizontalAlignment(JLabel.CENTER);
    jpWelcome.add(jlWelcome, BorderLayout.CENTER);
    jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")), jpWelcome);

    add(jTP, BorderLayout.CENTER);
    add(getTerminalPane(), BorderLayout.SOUTH);
    setTitle(" " + title);
    
    // The adapter removes itself on the first activation, so the automatic $?#F0 read happens once
    // per dialog; after that, reads come only from the buttons.
    listener = new WindowAdapter() {

      @Override
      public void windowActivated(WindowEvent w) {
        removeWindowListener(listener);
        getViewImageWorker("$?#F0");
      }
    };
    addWindowListener(listener);
  }

  /**
   * A second way to read that leaves framing to connection.receiveImage and returns that array as
   * it is; the monitor is wrapped but never updated.
   */
  public byte[] _getImage(String cmd, ProgressMonitorInterface monitor) throws Exception {
    monitor = SafeMonitor.getSafeMonitor(monitor);
    // Only for $?#F0, two empty sendReceive exchanges go out before the command is sent.
    if(cmd.equals("$?#F0")) {
        connection.sendReceive("");
        connection.sendReceive("");
    }
    connection.send(cmd);
    System.out.println("image read by connection.receiveImage()");
    byte[] image = connection.receiveImage();
    System.out.println("image read: "+image.length);
    return image;
  }

  /**
   * Sends cmd, copies every chunk from receiveFast into a 2,048,000-byte buffer, and returns a
   * copy cut to the bytes actually received. The total must fit that buffer, or System.arraycopy
   * throws.
   */
  public byte[] getImage(String cmd, ProgressMonitorInterface monitor) throws Exception {
    monitor = SafeMonitor.getSafeMonitor(monitor);
    if(cmd.equals("$?#F0")) {
        connection.sendReceive("");
        connection.sendReceive("");
    }
    connection.send(cmd);
    byte[] frameRx = new byte[2048000];
    int i = 0;
    int len = 0;
    int retry = 0;
    // reads until more than 20 consecutive empty reads have occurred
    while (true) {
       byte[] b = connection.receiveFast();
       if(b.length>0) {
           retry=0;
           // Reports the count before this chunk is added. For example, it reports 0 for the first
           // chunk and 512 for the second if the first held 512 bytes.
           monitor.setCurrent("tx", len);
           System.arraycopy(b, 0, frameRx, len, b.length);
           len+=b.length;
       }
       log.debug("read byte "+b.length+", try "+retry);
       if(b.length==0) {
           // retry is compared before it is incremented. Empty reads 1 to 21 each sleep 50 ms and
           // the 22nd in a row returns, so about 1.05 s of silence ends the image. Any non-empty
           // read sets retry back to 0.
           if(retry++>20) {
               log.debug("end read image for retry "+retry);
               byte[] image = new byte[len];
               System.arraycopy(frameRx, 0, image, 0, len);
               System.out.println("image read: "+image.length);
               return image;
           } else {
               Thread.sleep(50);
           }
       }
    }
  }

  /**
   * Returns at once; getViewImage runs in the worker and handles its own errors.
   */
  private void getViewImageWorker(final String cmd) {
    SwingWorker worker = new SwingWorker() {

      @Override
      public Object construct() {
        getViewImage(cmd);
        return null;
      }
    };
    worker.start();
  }

  private void getViewImage(String cmd) {
    try {
      // Stored in the shared field that the callback below reads, so the callback reports to the
      // monitor most recently created.
      monitor = ProgressUtil.createModalProgressMonitor(parent);
      monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
      log.debug("start read image");
      byte[] rxByte = getImage(cmd, new ProgressMonitorInterface() {

          @Override
          public void setCurrent(String status, int current) {
            monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL")+" ("+current+" bytes)");
          }

          @Override
          public void setCurrent(String status) {
          }

          @Override
          public boolean isStopped() {
            return false;
          }

          @Override
          public boolean isConsole() {
            return true;
          }
      });
      monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
      log.debug("rendering image of " + rxByte.length);
      final ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);
      // The tabs change on the event thread.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          int numTab = jTP.getTabCount();
          // At 10 tabs, tab 1 is removed before the add, which keeps the first tab and at most 10
          // in all. The new pane is selected but not fitted.
          if (numTab >= 10) {
            jTP.removeTabAt(1);
          }
          jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "." + iview.getFormat(), iview);
          jTP.setSelectedIndex(jTP.getTabCount() - 1);
        }
      });
    } catch (Exception ex) {
      JException.showException(ex);
    } finally {
      // Closes the monitor whether or not the read or the render threw; any exception has already
      // been shown by JException.
      ProgressUtil.stopMonitor(monitor);
    }
  }

  /**
   * One-row FormLayout: a growing 100 dlu text column, gap columns in between, and five button
   * columns at 3, 5, 7, 9 and 11 for the read button and the four presets.
   */
  @SuppressWarnings("serial")
  private javax.swing.JPanel getTerminalPane() {
    final JPanel terminalPane = new JPanel();
    CellConstraints cc = new CellConstraints();
    ColumnSpec[] columnSpec = new ColumnSpec[] {
      new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
      FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
      new ColumnSpec("max(40dlu;pref)"),
      FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
      new ColumnSpec("max(40dlu;pref)"),
      FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
      new ColumnSpec("max(40dlu;pref)"),
      FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
      new ColumnSpec("max(40dlu;pref)"),
      FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
      new ColumnSpec("max(40dlu;pref)")};
    terminalPane.setLayout(new FormLayout(columnSpec,
      new RowSpec[]{FormFactory.PREF_ROWSPEC}));

    
    jTextFieldSend = new JTextField();
    jTextFieldSend.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        String text = jTextFieldSend.getText();
        // An empty field sends a lone carriage return rather than nothing.
        if (text == null || text.length() == 0) {
          text = "\r";
        }
        sendCommand(text);
      }
    });
    terminalPane.add(jTextFieldSend, cc.xy(1, 1));
    int x = 1;
    
    Icon icon = JUtil.getIcon(LRes.getString("ACT_READ_IMAGE.IMAGE"));
    JButton readI = new JButton(LRes.getString("ACT_READ_IMAGE.LABEL"), icon);
    readI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
          // Sends the same command as the automatic first read, so this button repeats that read
          // on demand.
          getViewImageWorker("$?#F0");
      }
    });
    x += 2;
    terminalPane.add(readI, cc.xy(x, 1));

    JButton p1 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET1"));
    p1.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
            // Preset commands go through the image read path rather than sendCommand, so each one
            // waits for image bytes and opens a tab.
            getViewImageWorker("$?GI0");
      }
    });
    x += 2;
    terminalPane.add(p1, cc.xy(x, 1));

    JButton p2 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET2"));
    p2.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
            getViewImageWorker("$?GI1");
      }
    });
    x += 2;
    terminalPane.add(p2, cc.xy(x, 1));

    JButton p3 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET3"));
    p3.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
            getViewImageWorker("$?GI2");
      }
    });
    x += 2;
    terminalPane.add(p3, cc.xy(x, 1));

    JButton p4 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET4"));
    p4.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
            getViewImageWorker("$?GI3");
      }
    });
    x += 2;
    terminalPane.add(p4, cc.xy(x, 1));

    return terminalPane;
  }

  /**
   * Sends on the calling thread, which for the text field is the event thread. Failures are
   * printed to standard error, not shown in a dialog.
   */
  private void sendCommand(final String command) {
    try {
      connection.send(command);
    } catch (Exception ex) {
        ex.printStackTrace();
    }
  }

  /**
   * Only switches connection log suspension: start passes true and stop passes false. Image reads
   * are started by activation or by the buttons.
   */
  public void start() {
    connection.suspendLog(true);
  }

  public void stop() {
    connection.suspendLog(false);
  }

  private javax.swing.JToolBar jToolBar1;

  /**
   * Puts an empty toolbar at the top; init calls this before it sets its own layout.
   */
  private void initComponents() {
    jToolBar1 = new javax.swing.JToolBar();

    setLayout(new java.awt.BorderLayout());

    add(jToolBar1, java.awt.BorderLayout.NORTH);
  }
}
