/*
 * Builds the internal frame for editing one device: a left tab pane selects between an optional
 * Basic and an Expert page selection, the centre shows the page editor of whichever is selected,
 * and a lower tab pane holds help, terminal and parameter tables. The DeviceManager passed to the
 * constructor is shared by every panel and drives updates through its status-change events, which
 * refresh the title, icon and terminal tab. Construction order matters: the selection tabs are
 * created and one is selected before makeTabWindow runs, because the help setup reads the selected
 * JPageSelection. okToClose is the hook for deciding whether the frame may be closed.
 */
package legacy.smart.swing.editdevice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.help.HelpSet;
import javax.help.JHelpContentViewer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.jgoodies.uif_lite.component.Factory;
import legacy.jgoodies.uif_lite.panel.SimpleInternalFrame;
import legacy.smart.hhr.configuration.Page;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.PageManager;
import legacy.smart.swing.component.JPanelParameterNotDefault;
import legacy.smart.swing.component.JPanelParameterToWrite;
import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.component.terminal.JPanelTerminalDevice;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.PrintUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Frame di editing device
 */
public class JEditorDevice extends SimpleInternalFrame {

    /**
     * Source of configuration, page managers, device state and events for every panel in this
     * frame.
     */
    private DeviceManager deviceManager;

    /**
     * Holds only JPageSelection tabs, which is why the getters below can cast the selected
     * component without a check.
     */
    private JTabbedPane jTabbedPanelSelectionPage;

    // editor Expert
    private PageManager pageManager;
    private JPageSelection jPageSelection;
    // editor Basic
    private PageManager basePageManager;
    private JPageSelection jBasePageSelection;

    // help
    private JHelpContentViewer viewer1 = null;

    /**
     * Besides the status listener, all layout is built here; the Basic tab exists only when the
     * configuration has a rootBasicPage.
     */
    public JEditorDevice(final DeviceManager _deviceManager) {
        super("");
        this.deviceManager = _deviceManager;
        setTitleAndIcon();

        // listener x aggiornare il titlo
        deviceManager.addPropertyChangeListener(
                "PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
                    // Keeps the title and icon in step with the device, for example after it
                    // connects or goes offline.
                    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                        setTitleAndIcon();
                    }
                });

        final JPanel panelEditor = new JPanel(new BorderLayout());

        jTabbedPanelSelectionPage = new CloseableTabbedPane();
        // basic/Expert

        // expert
        pageManager = deviceManager.getPageManager(deviceManager.getConf().rootPage);
        jPageSelection = new JPageSelection(pageManager);
        // basic
        if (deviceManager.getConf().rootBasicPage != null) {
            basePageManager = deviceManager.getPageManager(deviceManager.getConf().rootBasicPage);
            jBasePageSelection = new JPageSelection(basePageManager);
            jTabbedPanelSelectionPage.addTab(
                    LRes.getString("BASIC_SELECTION_LABEL"),
                    JUtil.getIcon(""),
                    jBasePageSelection
            );
        }
        jTabbedPanelSelectionPage.addTab(
                    LRes.getString("EXPERT_SELECTION_LABEL"),
                    JUtil.getIcon(""),
                    jPageSelection
        );
        // paint the selected page
        if (deviceManager.getConf().rootBasicPage != null) {
            // EXPERT_MODE defaults to "0", so on first use with a Basic root the Basic editor is
            // shown and selected; any value other than "0" opens Expert.
            String expert = AppPreference.get().getProperty(AppPreference.EXPERT_MODE, "0");
            if (expert.equals("0")) {
                panelEditor.add(jBasePageSelection.getJTabbedPaneEditor(), BorderLayout.CENTER);
                jTabbedPanelSelectionPage.setSelectedComponent(jBasePageSelection);
            } else {
                panelEditor.add(jPageSelection.getJTabbedPaneEditor(), BorderLayout.CENTER);
                jTabbedPanelSelectionPage.setSelectedComponent(jPageSelection);
            }
        } else {
            // Without a Basic root only the Expert tab exists, so it is already selected and
            // nothing needs setting.
            panelEditor.add(jPageSelection.getJTabbedPaneEditor(), BorderLayout.CENTER);
        }
        // Swaps the centre editor to the one owned by the newly selected tab and stores the
        // choice: selecting Expert writes "1", selecting Basic writes "0", so the next frame
        // opened starts on the same tab.
        jTabbedPanelSelectionPage.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                JPageSelection jps = (JPageSelection)jTabbedPanelSelectionPage.getSelectedComponent();
                // Clearing first ensures only one editor sits in CENTER; updateUI and repaint
                // force the swap to show at once.
                panelEditor.removeAll();
                panelEditor.add(jps.getJTabbedPaneEditor(), BorderLayout.CENTER);
                panelEditor.updateUI();
                panelEditor.repaint();
                // salvo la scelta expert/basic
                String expert = (jps == jPageSelection)?"1":"0";
                AppPreference.get().setProperty(AppPreference.EXPERT_MODE, expert);
            }
        });
        Component jLeftScrollPane = Factory.createStrippedScrollPane(jTabbedPanelSelectionPage);

        // Must run after the selection tabs exist and one is selected, since initHelp reads the
        // selected JPageSelection.
        JComponent tabbedWindow = makeTabWindow();

        //Add the scroll panes to a split pane.
        JSplitPane spEditorTabWindow = Factory.createStrippedSplitPane(
                JSplitPane.VERTICAL_SPLIT,
                panelEditor,
                tabbedWindow,
                0.9);
        JSplitPane spTreeSelection = Factory.createStrippedSplitPane(
                JSplitPane.HORIZONTAL_SPLIT,
                jLeftScrollPane,
                spEditorTabWindow,
                0.5);
        spEditorTabWindow.setOneTouchExpandable(false);
        spEditorTabWindow.setDividerSize(2);
        spTreeSelection.setOneTouchExpandable(false);
        spTreeSelection.setDividerSize(2);
        // Uses the preferred width, so a preferred width of 1000 px places the divider at 350 px.
        setDividerLocation(spTreeSelection, 0.35);
        setContent(spTreeSelection);
        setToolBar(JEditorDeviceAction.getDeviceToolBar(deviceManager));
        // resize delle dimensioni
        spEditorTabWindow.resetToPreferredSizes();
    }

    /**
     * setta la posizone dello splitpane con il valore val in percentuale
     * dell'altezza della finestra attiva
     * @param jSplitPane
     * @param val
     */
    private void setDividerLocationH(JSplitPane jSplitPane, double val) {
        // Uses the height of the active window rather than the split pane; a 600 px window with
        // val 0.5 gives 300 px.
        Window window = ActiveWindowTracker.findActiveWindow();
        int dividerLocation = (int)(window.getHeight() * val);
        jSplitPane.setDividerLocation(dividerLocation);
    }

    /**
     * setta la posizone dello splitpane con il valore val in percentuale
     * della larghezza preferita dello splitpane
     * @param jSplitPane
     * @param val
     */
    private void setDividerLocation(JSplitPane jSplitPane, double val) {
        // The fraction is truncated by the int cast, so 0.35 of 999 px gives 349, not 349.65.
        int dividerLocation = (int)(jSplitPane.getPreferredSize().width * val);
        jSplitPane.setDividerLocation(dividerLocation);
    }

    /**
     * setta titlo e icona
     */
    private void setTitleAndIcon() {

        // The title shows the device name and connection, plus only the file name of the
        // read/write XML when one is set, e.g. " Dev - dev1.xml" for a path ending in dev1.xml.
        String title = deviceManager.getDevice().getNameAndConn();
        String fileRW = deviceManager.getDeviceId().getXmlRW();
        if (fileRW != null) {
            String file = new File(deviceManager.getDeviceId().getXmlRW()).getName();
            setTitle(" "+title+" - "+file);
        } else
            setTitle(" "+title);

        // set icon
        setFrameIcon(getDeviceIcon());
    }

    /**
     * ritorna JTabbedPaneEditor associato alla pagina selezionata
     * @return
     */
    private CloseableTabbedPane getJTabbedPaneEditor() {
        // Returns the editor of whichever selection tab, Basic or Expert, is currently active.
        JPageSelection jps = (JPageSelection)jTabbedPanelSelectionPage.getSelectedComponent();
        return jps.getJTabbedPaneEditor();
    }

    private JPageSelection getJPageSelection() {
        JPageSelection jps = (JPageSelection)jTabbedPanelSelectionPage.getSelectedComponent();
        return jps;
    }

    /**
     * ritorna l'icona del device in base alo stato
     * @return
     */
    private Icon getDeviceIcon() {
        Icon icon = null;
        // An offline device gets the plain device icon; in other states the connected icon is
        // used.
        if (deviceManager.isOffline()) {
            icon = JUtil.getIcon("device.gif");
        } else if (deviceManager.isOffline()) {
            icon = JUtil.getIcon("device_connected_close.gif");
        } else {
            icon = JUtil.getIcon("device_connected.gif");
        }
        return icon;
    }

    /**
     * crea il tabbed pane con Terminal, Help ....
     * @return
     */
    private JComponent makeTabWindow() {

        // Tab order at build time is help, terminal (when added), parameters to write, then
        // non-default parameters.
        final JTabbedPane jTabbedPaneWindow = new CloseableTabbedPane();
        // add help
        initHelp(jTabbedPaneWindow);

        // add serial terminal
        addTerminal(jTabbedPaneWindow);
        // listener x aggiornare il terminale quando lo stato cambia
        deviceManager.addPropertyChangeListener(
            "PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    addTerminal(jTabbedPaneWindow);
                }
        });

        // param to write
        JPanelParameterToWrite jpWrite = new JPanelParameterToWrite(deviceManager);
        jTabbedPaneWindow.addTab(
                LRes.getString("PARAM_TO_WRITE_PANEL_LABEL"),
                JUtil.getIcon("tabel.gif"),
                jpWrite);
        // param not default
        JPanelParameterNotDefault jpND = new JPanelParameterNotDefault(deviceManager);
        jTabbedPaneWindow.addTab(
                LRes.getString("PARAM_NOT_DEFAULT_PANEL_LABEL"),
                JUtil.getIcon("tabel.gif"),
                jpND);
        // ritorna il panel contenente il tabbed pane
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(jTabbedPaneWindow, BorderLayout.CENTER);
        return jp;
    }

    /**
     * aggiunge il panel x l'help htlm
     */
    private void initHelp(JTabbedPane jTabbedPaneWindow) {
        // Any failure while loading the help set or wiring its listeners falls to the catch, which
        // adds a plain help tab with a not-found label instead.
        try {
            String help = deviceManager.getDeviceId().getHelp();
            HelpSet hs = JUtil.getHelpSet(help);
            viewer1 = new JHelpContentViewer(hs);

            JPanel helpPanel = new JPanel(new BorderLayout());
            // barra con il bottone di stampa
            JToolBar jToolBarHelp = new JToolBar();
            jToolBarHelp.setFloatable(false);
            JButton printButton = JUtil.getJButton(JUtil.getIcon("print.gif"));
            printButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Prints the current help URL to standard output before printing.
                    System.out.println("urL: "+viewer1.getCurrentURL());
                    // Searches three levels of the viewer's child components for JEditorPane
                    // instances and prints each found; components at other depths are not reached.
                    for (Component c : viewer1.getComponents()) {
                        for (Component c1 : ((JComponent)c).getComponents()) {
                            for (Component c2 : ((JComponent)c1).getComponents()) {
                                if (c2 instanceof JEditorPane) {
                                    PrintUtilities.printComponent(c2);
                                }
                            }
                        }
                    }
                }
            });
            jToolBarHelp.add(printButton);
            helpPanel.add(viewer1, BorderLayout.CENTER);
            helpPanel.add(jToolBarHelp, BorderLayout.NORTH);

            // One listener is shared by both page managers, so a page change in either the Basic
            // or Expert tree moves the help viewer to that page's help id.
            PropertyChangeListener pageListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        Page page = (Page)evt.getNewValue();
                        if (page != null) {
                            viewPageHelp(page);
                        }
                    }
                };
            // listener x il cambiamento di pagina
            pageManager.addPropertyChangeListener(pageListener);
            if (basePageManager != null) {
                basePageManager.addPropertyChangeListener(pageListener);
            }
            // carica l'help della prima pagina selezionata
            JPageSelection selection = (JPageSelection)jTabbedPanelSelectionPage.getSelectedComponent();
            // The selected page may be null; viewPageHelp ignores it in that case.
            viewPageHelp(selection.getPageManager().getPageSelected());

            jTabbedPaneWindow.addTab(
                    LRes.getString("DEVICE_HELP_LABEL"),
                    JUtil.getIcon("help.gif"),
                    helpPanel);
            // listener x aggiornare l'help al cambio pagina Basic/Expert
            jTabbedPanelSelectionPage.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    JPageSelection selection = (JPageSelection)jTabbedPanelSelectionPage.getSelectedComponent();
                    viewPageHelp(selection.getPageManager().getPageSelected());
                }
            });
        } catch (Exception ex) {
            // The stack trace is printed and the frame still opens, just without a working help
            // viewer.
            ex.printStackTrace();

            JPanel jp = new JPanel();
            JLabel jl = new JLabel(LRes.getString("DEVICE_HELP_NOT_FOUND_LABEL"));
            jp.add(jl);
            jl.setBackground(Color.white);
            jp.setBackground(Color.white);
            jTabbedPaneWindow.addTab(
                    LRes.getString("DEVICE_HELP_LABEL"),
                    JUtil.getIcon("help.gif"),
                    jp);
        }
    }

    /**
     * carica l'help jHelp della pagina selezionata
     * @param page
     */
    private void viewPageHelp(Page page) {
        // Does nothing when the page is null or the viewer was not created, and a blank help id
        // leaves the current help page shown.
        if (page != null && viewer1 != null) {
            String helpId = page.getHelpId();
            if (StringUtils.isNotBlank(helpId)) {
                try {
                    // Errors from an unknown id are swallowed, so the viewer keeps its previous
                    // page.
                    viewer1.setCurrentID(helpId);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Remembers the current terminal panel so the next rebuild can remove it before adding a new
     * one.
     */
    private JPanelTerminalDevice jSerialTerminal = null;

    /**
     * aggiunge al jTabbedPaneWindow, il terminale
     * @param jTabbedPaneWindow
     */
    private void addTerminal(JTabbedPane jTabbedPaneWindow) {
        // Devices that report terminal2D never get a terminal tab here.
        if (deviceManager.terminal2D()) {
            return;
        }

        // Removing the old panel first prevents duplicate terminal tabs when status changes
        // repeat.
        if (jSerialTerminal != null) {
            jTabbedPaneWindow.remove(jSerialTerminal);
        }
        // When the device is offline the old terminal is removed and none replaces it, so the tab
        // disappears until the device is online again.
        if (!deviceManager.getDevice().isOffline()) {
            try {
                jSerialTerminal = new JPanelTerminalDevice(deviceManager);
                jTabbedPaneWindow.addTab(LRes.getString("TERMINAL_PANEL_LABEL"),
                        JUtil.getIcon("terminal.gif"),
                        jSerialTerminal);
            } catch (IOException ex) {
                // If the terminal cannot be opened, the stack trace is printed and no terminal tab
                // is added.
                ex.printStackTrace();
            }
        }
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /**
     * ritorna true se è possibile chiudere la pagina
     * @return
     */
    public boolean okToClose() {
        // When the device manager reports it is safe to close, the frame closes with no dialog.
        boolean okToClose = deviceManager.isOkToClose();
        if (okToClose) {
            return true;
        }
        // si chiede se chiudere o no il frame
        Object[] arguments = {deviceManager.getDevice().getNameAndConn()};
        String text = MessageFormat.format(LRes.getString("CLOSE_CONFIGURE_DEVICE_LABEL"), arguments);
        // fermo la progress Frame
        ProgressUtil.stop();
        int n = JOptionPane.showConfirmDialog(JUtil.getParent(), text, ARes.getApplicationName(), JOptionPane.OK_CANCEL_OPTION);
        // Only OK allows closing; Cancel or closing the dialog returns false.
        boolean ret =  (n == JOptionPane.OK_OPTION);
        // se chiudo la finestra setto una JmProgressMonitor ModalDialog
        if (ret) {
            // The modal progress monitor is left open here, showing the closing label while the
            // close that follows proceeds.
            JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(this);
            monitor.setCurrent(LRes.getString("APPLICATION_CLOSE_LABEL"));
        }
        return ret;
    }
}

//end of file
