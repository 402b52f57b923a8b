/*
 * Shows device images in a modal dialog. init picks a ReadImageTask implementation from the
 * connection type and the device id, and hands it imageReadyAction as its callback. The start,
 * stop and sendCommand methods each pass one call on readImageTask to a SwingWorker, wrapped in a
 * modal progress monitor, and any error goes to JException. When the task reports a ready image,
 * imageReady pulls the bytes from that same task, renders them in an ImageVisualizerPane and
 * appends the pane as a tab. The terminal row at the bottom sends typed text or one of four preset
 * command strings along the same path.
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
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTask;
import legacy.smart.hhr.readimage2D.ReadImageTaskMPX;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.hhr.readimage2D.ReadImageTaskXModem1k;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Call get(DeviceManager) to obtain a modal dialog owned by the currently
 * active window.
 *
 */
public class JViewImagePanel extends JDialog {

  static Logger log = LogManager.getLogger(JViewImagePanel.class.getName());
  private CloseableTabbedPane jTP;
  private JTextField jTextFieldSend;
  private Connection connection;
  /**
   * Chosen once in init and then used by every worker and by imageReady; it stays null until init
   * has run.
   */
  ReadImageTask readImageTask;
  DeviceManager deviceManager;
  /**
   * Owner window, passed as the parent of every progress monitor this dialog opens.
   */
  Window parent;
  WindowListener listener = null;

  /**
   * A null active window fails the Frame test and takes the Dialog branch as a null owner. Any
   * other non-Frame window must be a Dialog, or the cast throws ClassCastException.
   */
  public static JViewImagePanel get(DeviceManager _deviceManager) throws Exception {
    Window window = ActiveWindowTracker.findActiveWindow();
    if (window instanceof Frame) {
      return new JViewImagePanel((Frame) window, _deviceManager);
    } else {
      return new JViewImagePanel((Dialog) window, _deviceManager);
    }
  }

  protected JViewImagePanel(Frame parent, DeviceManager _deviceManager) throws Exception {
    super(parent, true);
    this.parent = parent;
    init(_deviceManager);
  }

  protected JViewImagePanel(Dialog parent, DeviceManager _deviceManager) throws Exception {
    super(parent, true);
    this.parent = parent;
    init(_deviceManager);
  }

  /**
   * Runs from both constructors after super. deviceManager must be non-null and must already hold
   * a device with a connection, or the chained calls below throw NullPointerException.
   */
  private void init(DeviceManager _deviceManager) throws Exception {
    this.deviceManager = _deviceManager;
    this.connection = deviceManager.getDevice().getConnection();
    initComponents();
    setLayout(new java.awt.BorderLayout());
    setMinimumSize(new Dimension(1, 1));

    jTP = new CloseableTabbedPane();
    JPanel jpWelcome = new JPanel(new BorderLayout());
    String title = LRes.getString("IMAGEVISUALIZER_TITLE");
    JLabel jlWelcome = new JLabel(title);
    jlWelcome.setHorizontalAlignment(JLabel.CENTER);
    jpWelcome.add(jlWelcome, BorderLayout.CENTER);
    // Tab 0 is the welcome panel, with an icon and no title; image tabs are appended after it.
    jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")), jpWelcome);

    add(jTP, BorderLayout.CENTER);
    add(getTerminalPane(), BorderLayout.SOUTH);
    setTitle(" " + title);
    // Only a USB-COM connection to an MPX device gets ReadImageTaskMPX; every other pairing gets
    // ReadImageTaskXModem1k. imageReadyAction is already set at this point, because field
    // initializers run before the constructor body that calls init.
    boolean usbcom = deviceManager.getDevice().getConnection().isUSBCOM();
    boolean mpx = deviceManager.getDevice().getDeviceId().isMpx();
    if(!usbcom) {
        readImageTask = new ReadImageTaskXModem1k(connection, imageReadyAction);
    } else {
        if(mpx)
            readImageTask = new ReadImageTaskMPX(connection, imageReadyAction);
        else
            readImageTask = new ReadImageTaskXModem1k(connection, imageReadyAction);
    }
  }

  /**
   * Builds a one-row FormLayout. Column 1 holds the text field, is 100 dlu wide and is the only
   * column that grows; the even columns are gaps, and the buttons take the odd columns 3, 5, 7 and
   * 9.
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
      new ColumnSpec("max(40dlu;pref)")};
    terminalPane.setLayout(new FormLayout(columnSpec,
      new RowSpec[]{FormFactory.PREF_ROWSPEC}));

    
    jTextFieldSend = new JTextField();
    jTextFieldSend.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        String text = jTextFieldSend.getText();
        // An empty field sends a lone carriage return, so pressing Enter on an empty field still
        // sends something to the device.
        if (text == null || text.length() == 0) {
          text = "\r";
        }
        sendCommand(text);
      }
    });
    terminalPane.add(jTextFieldSend, cc.xy(1, 1));
    // x moves by 2 before each add so that it skips the gap columns, which puts p1 to p4 at 3, 5,
    // 7 and 9.
    int x = 1;
    JButton p1 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET1"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
    p1.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        // A fixed preset string, passed unchanged to readImageTask.sendCommand by the worker.
        sendCommand("$?#A0");
      }
    });
    x += 2;
    terminalPane.add(p1, cc.xy(x, 1));

    JButton p2 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET2"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
    p2.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        sendCommand("$?#A1");
      }
    });
    x += 2;
    terminalPane.add(p2, cc.xy(x, 1));

    JButton p3 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET3"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
    p3.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        sendCommand("$?#A2");
      }
    });
    x += 2;
    terminalPane.add(p3, cc.xy(x, 1));

    JButton p4 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET4"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
    p4.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent evt) {
        sendCommand("$?#A3");
      }
    });
    x += 2;
    terminalPane.add(p4, cc.xy(x, 1));

    return terminalPane;
  }

  /**
   * Callback given to the read task. Only imageReady and errorHandling act; addImage and
   * updateVideoImage ignore their arguments.
   */
  private ImageReadyAction imageReadyAction = new ImageReadyAction() {

    @Override
    public void addImage(byte[] rxByte, ReadImageTaskMuseo.ImageInfo imageInfo) {
    }

    @Override
    public void imageReady() {
      JmProgressMonitor monitor = null;
      try {
        // The progress callback below reads a local copy of this call's own monitor.
        monitor = ProgressUtil.createModalProgressMonitor(parent);
        final JmProgressMonitor readMonitor = monitor;
        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
        log.debug("start read image");
        // Blocks until the task returns the whole image. The anonymous monitor turns each numeric
        // update into the label followed by the count, for example "label (512)", and never asks
        // the read to stop.
        byte[] rxByte = readImageTask.getImage(new ProgressMonitorInterface() {

          @Override
          public void setCurrent(String status, int current) {
            readMonitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL") + " (" + current + ")");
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
        // rxByte must be non-null here, or reading its length throws and control lands in the
        // catch below.
        log.debug("rendering image of " + rxByte.length);
        final ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);
        // The tabs change on the event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            int numTab = jTP.getTabCount();
            // With the welcome tab plus nine images (10 tabs), tab 1 is removed before the add,
            // which is the oldest tab after the first. The pane therefore never goes beyond 10
            // tabs.
            if (numTab >= 10) {
              jTP.removeTabAt(1);
            }
            // The title is the local time, a dot and the pane's format, for example 14:05:09
            // followed by a dot and that format. The new tab is then selected and fitted.
            jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "." + iview.getFormat(), iview);
            jTP.setSelectedIndex(jTP.getTabCount() - 1);

            iview.setFit();
          }
        });
      } catch (Exception ex) {
        JException.showException(ex);
      } finally {
        // Runs on success and on failure, so the modal monitor closes even when reading or
        // rendering throws.
        ProgressUtil.stopMonitor(monitor);
      }
    }

    @Override
    public void updateVideoImage(Image imageToShow) {
    }

    @Override
    public void errorHandling(String errMsg) {
      // Any error the task reports through this callback comes back to it as an
      // UnsupportedOperationException.
      throw new UnsupportedOperationException("Not supported yet.");
    }
  };

  /**
   * Returns at once. The send runs inside the worker under a modal monitor, and any exception is
   * shown through JException instead of being thrown to the caller.
   */
  private void sendCommand(final String command) {
    SwingWorker worker = new SwingWorker() {

      @Override
      public Object construct() {
        JmProgressMonitor monitor = null;
        try {
          monitor = ProgressUtil.createModalProgressMonitor(parent);
          readImageTask.sendCommand(command);
        } catch (Exception ex) {
          JException.showException(ex);
        } finally {
          ProgressUtil.stopMonitor(monitor);
        }
        return null;
      }
    };
    worker.start();
  }

  /**
   * Asks the task to begin reading; like stop, it returns before that call has finished.
   */
  public void start() {
    SwingWorker worker = new SwingWorker() {

      @Override
      public Object construct() {
        JmProgressMonitor monitor = null;
        try {
          monitor = ProgressUtil.createModalProgressMonitor(parent);
          readImageTask.startRead();
        } catch (Exception ex) {
          JException.showException(ex);
        } finally {
          ProgressUtil.stopMonitor(monitor);
        }
        return null;
      }
    };
    worker.start();
  }

  /**
   * Asks the task to stop reading, using the same worker, monitor and error path as start.
   */
  public void stop() {
    SwingWorker worker = new SwingWorker() {

      @Override
      public Object construct() {
        JmProgressMonitor monitor = null;
        try {
          monitor = ProgressUtil.createModalProgressMonitor(parent);
          readImageTask.stopRead();
        } catch (Exception ex) {
          JException.showException(ex);
        } finally {
          ProgressUtil.stopMonitor(monitor);
        }
        return null;
      }
    };
    worker.start();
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
