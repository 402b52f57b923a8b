/*
 * Shows a Swing dialog that hosts an embedded Chromium page where the user chooses how to look for
 * a device: on the service port, on a chosen serial port with its line settings, on a discovered
 * network host, or on a typed host. The constructor obtains the browser, registers load listeners
 * and queues the dialog build and the page load on the event thread. When the page's document
 * finishes loading, onDocumentLoadFinished localizes the texts, fills the serial lists from
 * ConnectionLine, runs TCP, UDP and mDNS host discovery on a worker thread while it waits, and
 * binds DOM click and change listeners. Those listeners turn the user's choice into
 * connection-line strings and hand them to the owner as property changes; closing fires a property
 * change of its own. The Close button is disabled while the document handler runs, and the window
 * close box is ignored during that time.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.LRes;

/**
 * Extends the JGoodies bean Model so that owners can register property change listeners and
 * receive the string constants below as property names, with any payload carried as the new value.
 */
public class DeviceDetectionPage extends Model
{
  //------------------------------------------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------------------------------------------

  public static final String                SEARCH_ON_SERVICE_PORT                  = "SEARCH_ON_SERVICE_PORT";
  /**
   * Fired for both a serial choice and an Ethernet host choice; the new value is a map from a key
   * (a port name, or "ETHERNET:" plus an IP) to a list of connection-line strings.
   */
  public static final String                SEARCH_ON_SELECTED_PORT                 = "SEARCH_ON_SELECTED_PORT";
  public static final String                SEARCH_ON_SELECTED_HOST                 = "SEARCH_ON_SELECTED_HOST";
  public static final String                SEARCH_ON_CUSTOM_HOST                   = "SEARCH_ON_CUSTOM_HOST";
  /**
   * Fired by closePage with null old and new values, once for each call.
   */
  public static final String                DEVICE_DETECTION_PAGE_CLOSED            = "DEVICE_DETECTION_PAGE_CLOSED";

  //------------------------------------------------------------------------------------------------------------------
  // Data members
  //------------------------------------------------------------------------------------------------------------------

  private       JDialog                     mJDialogMain                            = null;
  /**
   * Parent window, used as the owner of the progress monitors that the refresh buttons create.
   */
  private       Frame                       mJFrameParent                           = null;
  /**
   * Besides closing the page, the enabled state of this button decides whether the window close
   * box is honoured, see windowClosing.
   */
  private       JButton                     mJButtonClose                           = null;

  /**
   * Set once in initializeComponents and cleared by closePage; the load listeners are registered
   * on this instance.
   */
  private       Browser                     mJxBrowser                              = null;
  /**
   * Assigned when the page document loads; addSelectOption needs it to create option elements, so
   * no option can be added before that point.
   */
  private       Document                    mJxDocument                             = null;
  private       Element                     mJxDocElement                           = null;
  /**
   * The select elements are cached when the lists are filled so that the search and refresh click
   * listeners can read or rebuild them later.
   */
  private       Element                     mJxElementSelectPort                    = null;
  private       Element                     mJxElementSelectBaudrate                = null;
  private       Element                     mJxElementSelectParity                  = null;
  private       Element                     mJxElementSelectDatabit                 = null;
  private       Element                     mJxElementSelectStopbit                 = null;
  private       Element                     mJxElementSelectIPHost                  = null;

  /**
   * The input and the custom-host button are cached together because the input's change listener
   * enables or disables the button.
   */
  private       Element                     mJxElementInputIPHost                   = null;
  private       Element                     mJxElementBtnSearchOnCustomHost         = null;

  /**
   * Replaced by each operation that shows progress (page setup, COM refresh, host refresh);
   * stopMonitor is always applied to whichever monitor the field holds at that moment.
   */
  private JmProgressMonitor                 mProgressMonitor                        = null;

  /**
   * Ports are kept as strings because they are passed straight to
   * HHRSocket.getConnectionLineByIpAndPortNumber.
   */
  public final  String                      museoPort                               = "51000";
  public final  String                      baseChargerPort                         = "59180";
  public final  String                      FRSPort                                 = "24959";

  /**
   * The order of this list is the order in which the custom-host search builds its connection
   * lines: FRSPort, then baseChargerPort, then museoPort.
   */
  private       List<String>                portNumbers                             = new ArrayList<String>()
                                                                                      {
                                                                                      {
                                                                                      add(FRSPort);
                                                                                      add(baseChargerPort);
                                                                                      add(museoPort);
                                                                                      }
                                                                                      };



  /**
   * URL of the last document set up by onDocumentLoadFinished; it starts empty, so the first
   * loaded URL always differs from it and triggers setup.
   */
  private     String                        msURL                                   = "";

  //------------------------------------------------------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------------------------------------------------------

  public DeviceDetectionPage(Frame parent, boolean modal)
  {
    // Kept for the progress monitors opened later by the refresh listeners.
    mJFrameParent = parent;
    initializeComponents(parent, modal);
  }

  //------------------------------------------------------------------------------------------------------------------
  // Public functions
  //------------------------------------------------------------------------------------------------------------------

  public void openPage()
  {
    // The dialog is created inside invokeLater, so a call made right after the constructor can
    // find it still null and do nothing; the build step shows the dialog by itself anyway.
    if(mJDialogMain != null)
    {
      mJDialogMain.setVisible(true);
    }
  }

  /**
   * Tears the page down in order: drops the browser reference, hides and disposes the dialog,
   * requests a collection, then notifies listeners. A second call skips the dialog part but still
   * fires DEVICE_DETECTION_PAGE_CLOSED again.
   */
  public void closePage()
  {
    mJxBrowser = null;
    if(mJDialogMain != null)
    {
      mJDialogMain.setVisible(false);
      mJDialogMain.dispose();
      mJDialogMain = null;
    }

    // Requests garbage collection after the browser and dialog references have been released.
    System.gc();
    firePropertyChange(DEVICE_DETECTION_PAGE_CLOSED, null, null);
  }

  //------------------------------------------------------------------------------------------------------------------
  // Initialization helper function
  //------------------------------------------------------------------------------------------------------------------

  private void initializeComponents(Frame parent, boolean modal)
  /***************************************************************************
   * Function : initializeComponents
   * Purpose  : Makes all initialization stuff.
   ***************************************************************************/
  {
    // The secondary browser is requested under this class's name; a null result aborts
    // construction with an exception before any listener or dialog exists.
    mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(DeviceDetectionPage.class.getName());

    if (mJxBrowser == null) {
      throw new NullPointerException("Secondary browser is null.");
    }
    // The LoadFinished handler is empty; all page setup happens in the FrameDocumentLoadFinished
    // handler registered next.
    mJxBrowser.navigation().on(LoadFinished.class, loadEvent -> onFrameLoadFinished(loadEvent));
    mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, loadEvent -> onDocumentLoadFinished(loadEvent));

    // The Swing view and dialog are built later on the event thread, and the page load is started
    // there once they exist.
    SwingUtilities.invokeLater(() ->
    {
      // The view wraps the shared browser; drag and drop is turned off so content cannot be
      // dropped onto the page.
      BrowserView view = BrowserView.newInstance(mJxBrowser);
      view.dragAndDrop().disable();

      JPanel jPanelFooter = new JPanel();
      mJButtonClose = new JButton();

      // The button label comes from the localized resources, as do the page texts set in
      // localizeGUI.
      mJButtonClose.setText( LRes.getString( "HOME_PAGE_CLOSE") );
      mJButtonClose.addActionListener((evt) -> jButtonCloseActionPerformed(evt));

      GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
      jPanelFooter.setLayout(jPanel1Layout);
      // The horizontal group puts a flexible leading gap before the button, which keeps Close
      // against the right edge of the footer.
      jPanel1Layout.setHorizontalGroup(
              jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                      .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                              .addContainerGap(697, Short.MAX_VALUE)
                              .addComponent(mJButtonClose)
                              .addContainerGap())
      );
      jPanel1Layout.setVerticalGroup(
              jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                      .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                              .addContainerGap(-1, Short.MAX_VALUE)
                              .addComponent(mJButtonClose)
                              .addContainerGap())
      );

      JPanel panelBody = new JPanel(new BorderLayout());
      panelBody.add(view, BorderLayout.CENTER);
      panelBody.add(jPanelFooter, BorderLayout.SOUTH);

      //
      // Main frame
      //
      mJDialogMain = new JDialog(parent, modal);

      // The dialog takes the parent's title, so the parent passed to the constructor must not be
      // null.
      mJDialogMain.setTitle(parent.getTitle());

      // Because the default close operation is DO_NOTHING_ON_CLOSE, this listener is the only way
      // the close box closes the page.
      mJDialogMain.addWindowListener(new WindowAdapter() {

        public void windowClosing(WindowEvent e) {

          try {
            // Close is disabled while onDocumentLoadFinished runs, so a close request during page
            // setup is dropped rather than disposing the dialog under the handler.
            if(!mJButtonClose.isEnabled()) //Wait till the page load finishes
            {
              return;
            }
            else
            {
              DeviceDetectionPage.this.closePage();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
      // Closing is left to the windowClosing listener above, which disposes through closePage
      // once the page load has finished.
      mJDialogMain.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      // The body holds the browser view in the centre and the footer with Close at the bottom.
      mJDialogMain.add(panelBody, BorderLayout.CENTER);
      // Fixed size in pixels, then the dialog is centred over the parent.
      mJDialogMain.setSize(680,890);
      mJDialogMain.setLocationRelativeTo(parent);

      // TextUtils.addSeparator adapts the relative path to the page file before it is appended to
      // the application data folder.
      String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/deviceAutoDetection/index.html");

      // The load starts before setVisible because, for a modal dialog, setVisible does not return
      // until the dialog closes; with the other order the page would never load while the dialog
      // is open.
      mJxBrowser.navigation().loadUrl(htmlFilePath);
      mJDialogMain.setVisible(true);
    });
  }

  //------------------------------------------------------------------------------------------------------------------
  // Actions Handler
  //------------------------------------------------------------------------------------------------------------------

  private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt)
  {
    // Same path as the close box once setup is finished: closePage disposes the dialog and fires
    // DEVICE_DETECTION_PAGE_CLOSED.
    closePage();
  }

  //------------------------------------------------------------------------------------------------------------------
  // JxBrowser event
  //------------------------------------------------------------------------------------------------------------------

  private void onFrameLoadFinished(LoadFinished event)
    {}

  /**
   * Looks each element up by id and sets its localized text; an id that is absent from the page is
   * skipped by ifPresent, so a page lacking some elements still localizes the rest.
   */
  private void localizeGUI(Element docElement)
  /***************************************************************************
   * Function : localizeGUI
   * Purpose  : Sets the localized texts of the page elements.
   ***************************************************************************/
    {
      if(docElement == null)
      {
        return;
      }

      // The two intro blocks use innerHtml, so their resource strings may contain markup; every
      // other element uses textContent, which shows the string as plain text.
      docElement.findElementById("idIntro1").ifPresent(btnElement ->
      {
        btnElement.innerHtml( LRes.getString( "DEVICE_AUTO_DETECTION_INTRO1" ) );
      });

      docElement.findElementById("idIntro2").ifPresent(btnElement ->
      {
        btnElement.innerHtml( LRes.getString( "DEVICE_AUTO_DETECTION_INTRO2" ) );
      });

      docElement.findElementById("btnSearchOnServicePort").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ON_SERVICE_PORT" ) );
      });

      docElement.findElementById("lblCOMSelectionTitle").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_SELECTION_TITLE" ) );
      });

      docElement.findElementById("lblCOMPort").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_PORT" ) );
      });

      docElement.findElementById("lblBaudrate").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_BAUDRATE" ) );
      });

      docElement.findElementById("lblParity").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_PARITY" ) );
      });

      docElement.findElementById("lblDatabits").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_DATABITS" ) );
      });

      docElement.findElementById("lblStopbits").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_STOPBITS" ) );
      });

      docElement.findElementById("btnRefreshComPort").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_REFRESH" ) );
      });

      docElement.findElementById("btnSearchOnSelectedPort").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_COM_SEARCH_ON" ) );
      });

      docElement.findElementById("lblETHSelectionTitle").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ETH_SELECTION_TITLE" ) );
      });

      docElement.findElementById("lblETHHost").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ETH_HOST" ) );
      });

      docElement.findElementById("btnRefreshHost").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ETH_REFRESH" ) );
      });

      docElement.findElementById("btnSearchOnSelectedHost").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ETH_SEARCH_ON" ) );
      });

      docElement.findElementById("lblETHCustomTitle").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ETH_CUSTOM_TITLE" ) );
      });

      docElement.findElementById("lblETHCustomHost").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ETH_HOST" ) );
      });

      docElement.findElementById("btnSearchOnCustomHost").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_ETH_SEARCH_ON" ) );
      });

      docElement.findElementById("divDetectValidString").ifPresent(btnElement ->
      {
        btnElement.textContent( LRes.getString( "DEVICE_AUTO_DETECTION_INVALID_STRING" ) );
      });
    }

  /**
   * Runs once for each finished frame document, but setup only happens when the browser URL
   * differs from msURL, so a repeated event for the same URL binds no second set of listeners.
   * Either way the finally block stops the monitor and re-enables Close, so the close box works
   * again after the handler returns, even after an exception.
   */
  private void onDocumentLoadFinished(FrameDocumentLoadFinished event)
  /***************************************************************************
   * Function : onDocumentLoadFinished
   * Purpose  : Fills the page lists and binds the element listeners.
   ***************************************************************************/
  {
    try {
      // Disabling Close first blocks closePage from both the button and the close box while the
      // handler below runs.
      mJButtonClose.setEnabled(false);
      // The monitor is modal over the page dialog; the host discovery wait loop later checks
      // whether it has been stopped.
      mProgressMonitor = ProgressUtil.createModalProgressMonitor( mJDialogMain, true, false);
      mProgressMonitor.setCurrent(  LRes.getString( "MONITOR_WAITING_FOR_INIT_MSG" ));

      // The URL is read from the browser, not from the frame, so events from child frames of the
      // same page match msURL and are ignored.
      String sURL = event.navigation().browser().url();
      if (!msURL.equalsIgnoreCase(sURL)) {
        msURL = sURL;

        // Each step below runs only if the frame has a document and a root element; otherwise the
        // handler falls straight through to finally.
        event.frame().document().ifPresent(document -> {
        mJxDocument = document;
        document.documentElement().ifPresent(documentElement ->
        {
          mJxDocElement = documentElement;
          // Texts are set before the lists are filled and the listeners are bound.
          localizeGUI(mJxDocElement);

          //Button on Service Port:
          mJxDocElement.findElementById("btnSearchOnServicePort").ifPresent(btnElement ->
          {
            // The last argument false registers the listener for the bubbling phase; the click
            // only notifies the owner, which decides what a service-port search does.
            btnElement.addEventListener(EventType.CLICK, clickEvent ->
            {
              firePropertyChange(DeviceDetectionPage.SEARCH_ON_SERVICE_PORT, null, null);
            }, false);
          });

          // The cached port list is cleared first so that readParamList rescans the ports and
          // fills ConnectionLine.portNames and the line-setting arrays used below.
          HHRSerialUtility.clearPortList();
          ConnectionLine.readParamList();

          //COM Port List:
          mJxDocElement.findElementById("selectCOMPort").ifPresent(btnElement ->
          {
            if( mProgressMonitor != null )
            {
              mProgressMonitor.setCurrent(  LRes.getString( "MONITOR_WAITING_FOR_COM_SEARCH_MSG" ) );
            }

            mJxElementSelectPort = btnElement;

            // Existing options are removed so the list shows only the current scan, even if the
            // page shipped with placeholder options.
            mJxElementSelectPort.children().forEach(item ->
            {
              mJxElementSelectPort.removeChild(item);
            });

            // Each option uses the port name as both its value and its text, so
            // getSelectedOptionValue returns the name itself.
            for(int i = 0; i < ConnectionLine.portNames.length; i++)
            {
              addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], ConnectionLine.portNames[i]);
            }
            // The select may start disabled in the page; it is enabled once it holds options.
            enableElement(btnElement);
          });

          //COM Baudrate List:
          mJxDocElement.findElementById("selectBaudrate").ifPresent(btnElement ->
          {
            mJxElementSelectBaudrate = btnElement;

            mJxElementSelectBaudrate.children().forEach(item ->
            {
              mJxElementSelectBaudrate.removeChild(item);
            });

            // Baud rate, parity, data bit and stop bit lists are filled the same way, each from
            // its own ConnectionLine array.
            for(int i = 0; i < ConnectionLine.baudRate.length; i++)
            {
              addSelectOption(mJxElementSelectBaudrate, ConnectionLine.baudRate[i], ConnectionLine.baudRate[i]);
            }
            enableElement(btnElement);
          });

          //COM Parity List:
          mJxDocElement.findElementById("selectParity").ifPresent(btnElement ->
          {
            mJxElementSelectParity = btnElement;

            mJxElementSelectParity.children().forEach(item ->
            {
              mJxElementSelectParity.removeChild(item);
            });

            for(int i = 0; i < ConnectionLine.parity.length; i++)
            {
              addSelectOption(mJxElementSelectParity, ConnectionLine.parity[i], ConnectionLine.parity[i]);
            }
            enableElement(btnElement);
          });

          //COM Databits List:
          mJxDocElement.findElementById("selectDatabit").ifPresent(btnElement ->
          {
            mJxElementSelectDatabit = btnElement;

            mJxElementSelectDatabit.children().forEach(item ->
            {
              mJxElementSelectDatabit.removeChild(item);
            });

            for(int i = 0; i < ConnectionLine.dataBit.length; i++)
            {
              addSelectOption(mJxElementSelectDatabit, ConnectionLine.dataBit[i], ConnectionLine.dataBit[i]);
            }
            enableElement(btnElement);
          });

          //COM Stopbits List:
          mJxDocElement.findElementById("selectStopbit").ifPresent(btnElement ->
          {
            mJxElementSelectStopbit = btnElement;

            mJxElementSelectStopbit.children().forEach(item ->
            {
              mJxElementSelectStopbit.removeChild(item);
            });

            for(int i = 0; i < ConnectionLine.stopBit.length; i++)
            {
              addSelectOption(mJxElementSelectStopbit, ConnectionLine.stopBit[i], ConnectionLine.stopBit[i]);
            }
            enableElement(btnElement);
          });

          // The refresh listener rebuilds only the port list; the line-setting lists keep the
          // options set at load time.
          mJxDocElement.findElementById("btnRefreshComPort").ifPresent(btnElement ->
          {
            btnElement.addEventListener(EventType.CLICK, clickEvent ->
            {
              try
              {
                // A new monitor over the parent frame replaces the field, and the finally block
                // stops it even if the rescan throws.
                mProgressMonitor = ProgressUtil.createModalProgressMonitor( mJFrameParent, true, false );
                mProgressMonitor.setCurrent(  LRes.getString( "MONITOR_WAITING_FOR_COM_REFRESH_MSG" ) );
                // A button marked disabled through its attribute does nothing when clicked.
                if(isElementEnable(btnElement))
                {
                  // The port list is re-scanned before ConnectionLine.portNames is read.
                  HHRSerialUtility.clearPortList();
                  ConnectionLine.readParamList();
                  mJxElementSelectPort.children().forEach(item ->
                  {
                    mJxElementSelectPort.removeChild(item);
                  });

                  for(int i = 0; i < ConnectionLine.portNames.length; i++)
                  {
                    addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], ConnectionLine.portNames[i]);
                  }
                }
              }
              catch (Exception ex)
              {
                ex.printStackTrace();
              }
              finally
              {
                ProgressUtil.stopMonitor( mProgressMonitor );
              }
            }, false);
          });

          // The serial search reads the five selects at click time, so the values the user
          // currently shows are the ones used.
          mJxDocElement.findElementById("btnSearchOnSelectedPort").ifPresent(btnElement ->
          {
            btnElement.addEventListener(EventType.CLICK, clickEvent ->
            {
              // A button marked disabled through its attribute does nothing when clicked.
              if(isElementEnable(btnElement))
              {
                Map selectedPortMap = new LinkedHashMap();
                List connectionList = new ArrayList();
                // A select with no selected option gives "", so for an empty port list the line
                // becomes "RS232:" followed by an empty name and the other four fields.
                String selectedPortName   = getSelectedOptionValue(mJxElementSelectPort);
                String selectedBaudrate   = getSelectedOptionValue(mJxElementSelectBaudrate);
                String selectedParity     = getSelectedOptionValue(mJxElementSelectParity);
                String selectedDatabit    = getSelectedOptionValue(mJxElementSelectDatabit);
                String selectedStopbit    = getSelectedOptionValue(mJxElementSelectStopbit);

                // Fields are joined with ":" in a fixed order; for example port P, baud B, parity
                // Y, data bits D and stop bits S give "RS232:P:B:Y:D:S".
                String line = "RS232" + ":" + selectedPortName;
                line += ":" + selectedBaudrate;
                line += ":" + selectedParity;
                line += ":" + selectedDatabit;
                line += ":" + selectedStopbit;

                connectionList.add(line);
                // The map holds one entry, keyed by the port name, whose list contains that one
                // line.
                selectedPortMap.put(selectedPortName, connectionList);

                firePropertyChange(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
              }
            }, false);
          });

          // Host discovery runs in this runnable on a worker thread, while the handler below waits
          // for it; it fills the host list from four sources in turn: TCP, UDP, mDNS IP strings,
          // then mDNS device ids.
          Runnable runnableEthernetSocket = () ->
          {
            //IP Host List:
            mJxDocElement.findElementById("selectIPHost").ifPresent(btnElement ->
            {
              mJxElementSelectIPHost = btnElement;

              mJxElementSelectIPHost.children().forEach(item ->
              {
                mJxElementSelectIPHost.removeChild(item);
              });

              List<String>  ipList = new ArrayList<>();
              // The search fills the list it is given; an empty list after the call means no TCP
              // result, which is only logged.
              HHRSocket.searchSyncByTCPSocket(ipList);
              if(!ipList.isEmpty())
              {
                for(String ip : ipList)
                {
                  addSelectOption(mJxElementSelectIPHost, ip, ip);
                }
              }
              else
              {
                System.out.println( "-- DEVICE IS NOT FOUND ON TCP --" );
              }

              List<String>  udpInfoList = new ArrayList<>();
              HHRSocket.searchSyncByUDPSocket(udpInfoList);
              if(udpInfoList.isEmpty())
              {
                System.out.println( "-- DEVICE IS NOT FOUND ON UDP --" );
              }
              else
              {
                for(String info : udpInfoList)
                {
                  // Each UDP entry is split on ":"; only entries whose first field equals
                  // constSubservice1 are used, and the second field is passed to getIp to get the
                  // address shown.
                  String[] params = info.split(":");
                  if(params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1))
                  {
                    String ip = HHRSocket.getIp(params[1]);
                    addSelectOption(mJxElementSelectIPHost, ip, ip);
                  }
                }
              }

              List<String>  mDNSInfoList = new ArrayList<>();
              List<DeviceId>  mDNSInfoListUpdated = new ArrayList<>();
              // One call fills two lists: plain IP strings and DeviceId records, each handled
              // separately below.
              HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);
              if(mDNSInfoList.isEmpty())
              {
                System.out.println( "-- DEVICE IS NOT FOUND WITH mDNS on ssh --" );
              }
              else
              {
                for(String ip : mDNSInfoList)
                {
                  addSelectOption(mJxElementSelectIPHost, ip, ip);
                }
              }

              if(mDNSInfoListUpdated.isEmpty())
              {
                System.out.println( "-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --" );
              }
              else
              {
                for(DeviceId id : mDNSInfoListUpdated)
                {
                  // A device id becomes an address through its connection line; ids for which no
                  // IP is derived are skipped.
                  String ip = HHRSocket.getIpByConnectionLine(id.getConnectionLine());
                  if(ip != null)
                  {
                    addSelectOption(mJxElementSelectIPHost, ip, ip);
                  }
                }
              }
            });
          };

          // The same host list can receive an address from more than one source, since each source
          // adds its results without checking the options already present.
          Thread threadEthernetSocket = new Thread(runnableEthernetSocket);
          threadEthernetSocket.start();

          if( mProgressMonitor != null )
          {
            mProgressMonitor.setCurrent(  LRes.getString( "MONITOR_WAITING_FOR_HOST_SEARCH_MSG" ) );
          }

          // Polls every 300 ms until discovery finishes or the progress monitor reports it was
          // stopped, so stopping the monitor lets setup go on while the worker keeps running.
          while(threadEthernetSocket.isAlive() && !mProgressMonitor.isStopped())
          {
            try
            {
              Thread.sleep(300);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
          }

          //Button on refresh ethernet host:
          mJxDocElement.findElementById("btnRefreshHost").ifPresent(btnElement ->
          {
            // The refresh repeats the four discovery steps of the load-time search, but directly
            // inside the click listener rather than on a worker thread.
            btnElement.addEventListener(EventType.CLICK, clickEvent ->
            {
              if(isElementEnable(btnElement))
              {
                try
                {
                  // A new monitor over the parent frame replaces the field and is stopped in
                  // finally, whether or not a discovery step throws.
                  mProgressMonitor = ProgressUtil.createModalProgressMonitor( mJFrameParent, true, false );
                  mProgressMonitor.setCurrent(  LRes.getString( "MONITOR_WAITING_FOR_HOST_REFRESH_MSG" ) );
                  //IP Host List:
                  mJxElementSelectIPHost.children().forEach(item ->
                  {
                    mJxElementSelectIPHost.removeChild(item);
                  });

                  List<String>  ipList = new ArrayList<>();
                  HHRSocket.searchSyncByTCPSocket(ipList);

                  if(!ipList.isEmpty())
                  {
                    for(String ip : ipList)
                    {
                      addSelectOption(mJxElementSelectIPHost, ip, ip);
                    }
                  }
                  else
                  {
                    System.out.println( "-- DEVICE IS NOT FOUND ON ETHERNET --" );
                  }

                  List<String>  udpInfoList = new ArrayList<>();
                  HHRSocket.searchSyncByUDPSocket(udpInfoList);
                  if(udpInfoList.isEmpty())
                  {
                    System.out.println( "-- DEVICE IS NOT FOUND ON UDP --" );
                  }
                  else
                  {
                    for(String info : udpInfoList)
                    {
                      String[] params = info.split(":");
                      if(params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1))
                      {
                        String ip = HHRSocket.getIp(params[1]);
                        addSelectOption(mJxElementSelectIPHost, ip, ip);
                      }
                    }
                  }

                  List<String>  mDNSInfoList = new ArrayList<>();
                  List<DeviceId>  mDNSInfoListUpdated = new ArrayList<>();
                  HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);

                  if(mDNSInfoList.isEmpty())
                  {
                    System.out.println( "-- DEVICE IS NOT FOUND WITH mDNS on ssh --" );
                  }
                  else
                  {
                    for(String ip : mDNSInfoList)
                    {
                      addSelectOption(mJxElementSelectIPHost, ip, ip);
                    }
                  }

                  if(mDNSInfoListUpdated.isEmpty())
                  {
                    System.out.println( "-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --" );
                  }
                  else
                  {
                    for(DeviceId id : mDNSInfoListUpdated)
                    {
                      String ip = HHRSocket.getIpByConnectionLine(id.getConnectionLine());
                      if(ip != null)
                      {
                        addSelectOption(mJxElementSelectIPHost, ip, ip);
                      }
                    }
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
                finally
                {
                  ProgressUtil.stopMonitor( mProgressMonitor );
                }
              }        
            }, false);
          });

          // The selected host's value is normalized with getIp, turned into one connection line,
          // and sent under the key "ETHERNET:" plus that IP through the same
          // SEARCH_ON_SELECTED_PORT event as the serial search.
          mJxDocElement.findElementById("btnSearchOnSelectedHost").ifPresent(btnElement ->
          {
            btnElement.addEventListener(EventType.CLICK, clickEvent ->
            {
              if(isElementEnable(btnElement))
              {
                Map selectedPortMap = new LinkedHashMap();
                List connectionList = new ArrayList();
                // With no host selected this is "", which is still passed to getIp and
                // getConnectionLineByIp.
                String ip = getSelectedOptionValue(mJxElementSelectIPHost);

                ip = HHRSocket.getIp(ip);
                String line = HHRSocket.getConnectionLineByIp(ip);
                connectionList.add(line);
                selectedPortMap.put("ETHERNET:" + ip, connectionList);

                firePropertyChange(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
              }
            }, false);
          });

          // The input listener runs on CHANGE in the capture phase; it refers to the custom-host
          // button, which is cached further below, but it can only fire after setup has finished
          // and the field is set.
          mJxDocElement.findElementById("inputIPHost").ifPresent(btnElement ->
          {
            mJxElementInputIPHost = btnElement;
            btnElement.addEventListener(EventType.CHANGE, changeEvent ->
            {
              mJxDocElement.findElementById("resultIpValidate").ifPresent( validateInfo ->
              {
                String ip = getElementText(mJxElementInputIPHost);
                // The button is enabled only when the input is not empty and the page's validation
                // element contains "is valid", so the check depends on the text that the page
                // script writes into that element.
                if(ip.isEmpty() || !validateInfo.textContent().contains("is valid"))
                {
                  disableElement(mJxElementBtnSearchOnCustomHost);
                }
                else
                {
                  enableElement(mJxElementBtnSearchOnCustomHost);
                }
              });
            }, true);
          });

          // The custom-host search builds one connection line for each entry in portNumbers and
          // drops repeated lines, so three ports give between one and three lines.
          mJxDocElement.findElementById("btnSearchOnCustomHost").ifPresent(btnElement ->
          {
            mJxElementBtnSearchOnCustomHost = btnElement;
            btnElement.addEventListener(EventType.CLICK, clickEvent ->
            {
              if(isElementEnable(btnElement))
              {
                Map selectedPortMap = new LinkedHashMap();
                List connectionList = new ArrayList();
                String ip = getElementText(mJxElementInputIPHost);

                ip = HHRSocket.getIp(ip);

                for (String portNumber : portNumbers) {
                  String line = HHRSocket.getConnectionLineByIpAndPortNumber(ip, portNumber);
                  // List.contains compares with equals, so a line equal to one already added is
                  // skipped while the list keeps portNumbers order.
                  if (!connectionList.contains(line)) {
                    connectionList.add(line);
                  }
                }

                selectedPortMap.put("ETHERNET:" + ip, connectionList);

                firePropertyChange(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
              }
            }, false);
            // The button starts disabled until the input's change listener finds a valid,
            // non-empty address.
            disableElement(btnElement);
          });
        });
      });
      }
    }
    catch(Exception ex)
    {
      // Any exception during setup is printed, and the remaining steps of the handler are skipped.
      ex.printStackTrace();
    }
    finally
    {
      // Stops whichever monitor the field holds now, which is the load-time one, and restores
      // Close so the page can be closed again.
      ProgressUtil.stopMonitor( mProgressMonitor );
      mJButtonClose.setEnabled(true);
    }
  }

  /**
   * The element must be a select, because of the cast below, and mJxDocument must already be set;
   * a null element is ignored.
   */
  private void addSelectOption(Element element, String val, String text)
  /***************************************************************************
   * Function : addSelectOption
   * Purpose  : Appends an option to the given select element.
   ***************************************************************************/
  {
    if(element == null)
    {
      return;
    }

    SelectElement selectElement = (SelectElement) element;
    // The option is created from the cached page document so that it belongs to the same document
    // as the select.
    OptionElement opt = (OptionElement) mJxDocument.createElement("option");
    //Set attributes then add to select:
    opt.putAttribute("value", val);
    opt.textContent(text);
    selectElement.appendChild(opt);
  }

  /**
   * Walks the options in order and returns the value attribute of the first selected one.
   */
  private String getSelectedOptionValue(Element element)
  /***************************************************************************
   * Function : getSelectedOptionValue
   * Purpose  : Returns the value of the selected option, or "" if none.
   ***************************************************************************/
  {
    SelectElement selectElement = (SelectElement) element;
    for (OptionElement optionElement : selectElement.options())
    {
      if (optionElement.isSelected())
      {
        return optionElement.attributeValue("value");
      }
    }
    // Reached when the select has no options or none is selected; callers build their lines with
    // this empty value.
    return "";
  }

  /**
   * Decides the element kind from its XPath: a text input yields its current value, a label yields
   * its text content, and anything else yields "".
   */
  private String getElementText(Element element)
  /***************************************************************************
   * Function : getElementText
   * Purpose  : Returns the value of a text input or the text of a label.
   ***************************************************************************/
  {
    if(element == null)
    {
      return "";
    }

    String text = "";
    String xPath = element.xPath();
    // Only inputs whose type attribute is "text" (in any case) are read through
    // InputElement.value.
    if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
      text = ((InputElement) element).value();
    }
    else if (xPath.contains("label")) {
      text = element.textContent();
    }

    return text;
  }

  /**
   * Buttons, recognized by "button" in their XPath, get the plain class list back; then the
   * disabled attribute is removed, which is what isElementEnable checks.
   */
  private void enableElement(Element element)
  {
    if(element == null)
    {
      return;
    }

    String xPath = element.xPath();
    if(xPath.contains("button")) {
      element.putAttribute("class", "btn btn-outline-warning btn-lg");
    }

    // Removing the attribute works on any element, so selects and inputs are enabled by this step
    // alone.
    element.removeAttribute("disabled");
  }

  /**
   * Mirror of enableElement: buttons get the "disabled" class added for the look, and every
   * element gets the disabled attribute.
   */
  private void disableElement(Element element)
  {
    if(element == null)
    {
      return;
    }

    String xPath = element.xPath();
    if(xPath.contains("button")) {
      element.putAttribute("class", "btn btn-outline-warning btn-lg disabled");
    }

    // The attribute's value is empty; only its presence matters to isElementEnable and to the
    // browser.
    element.putAttribute("disabled", "");
  }

  /**
   * Looks only at whether the disabled attribute is present, not at its value or the class list; a
   * null element counts as not enabled.
   */
  private boolean isElementEnable(Element element)
  {
    if(element == null)
    {
      return false;
    }

    boolean isDisabled = element.hasAttribute("disabled");
    return !isDisabled;
  }

  //------------------------------------------------------------------------------------------------------------------
  // Java ui test
  //------------------------------------------------------------------------------------------------------------------

  public static void main(String args[])
  {
    /* Set the Nimbus look and feel */
    try
    {
      // Applies the Nimbus look and feel if it is installed; if not, the default stays and no
      // error is raised.
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
      {
        if ("Nimbus".equals(info.getName()))
        {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    }
    catch (ClassNotFoundException ex)
    {
      // Each look-and-feel failure is logged at SEVERE, and execution continues to the queued
      // runnable.
      java.util.logging.Logger.getLogger(com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
    }
    catch (InstantiationException ex)
    {
      java.util.logging.Logger.getLogger(com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
    }
    catch (IllegalAccessException ex)
    {
      java.util.logging.Logger.getLogger(com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
    }
    catch (UnsupportedLookAndFeelException ex)
    {
      java.util.logging.Logger.getLogger(com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
    }

    // The test runnable only prints a marker on the event thread; it does not construct the page.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        System.out.print( "END TEST" );
      }
    });
  }
}
