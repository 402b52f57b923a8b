/*
 * Shows a device's configuration report as editable text, with a toolbar button that saves the
 * current text to a file the user chooses. The constructor builds the toolbar layout, adds the
 * save button, then fills the editor from the device manager. Saving writes whatever the user has
 * edited, not the report as first loaded.
 */
package legacy.smart.swing.report;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.FileUtil;

public class JTextReportConfig extends JPanel {
  private JEditorPane jTextAreaPreview;

  private DeviceManager deviceManager;

  private LResAction ACT_SAVE_REPORT =
      new LResAction("ACT_SAVE_REPORT") {
        public void actionPerformed(ActionEvent e) {
          File file = JUtil.getFileSave("txt", null);
          // Cancelling the save dialog yields no file and nothing is written; a write failure is
          // shown to the user instead of being thrown.
          if (file == null) {
            return;
          }

          try {
            FileUtil.writeEntireFile(file, jTextAreaPreview.getText());
          } catch (IOException ex) {
            JException.showException(ex);
          }
        }
      };

  public JTextReportConfig(DeviceManager deviceManager) {
    this.deviceManager = deviceManager;
    // Must run first because it creates jToolBar1 and sets the BorderLayout that the later CENTER
    // add depends on.
    initComponents();

    jToolBar1.add(LResAction.getJButtonToolBar(ACT_SAVE_REPORT));

    jTextAreaPreview = new JEditorPane("text", "");
    jTextAreaPreview.setEditable(true);

    add(new JScrollPane(jTextAreaPreview), BorderLayout.CENTER);

    jTextAreaPreview.setText(deviceManager.getCfgReport());
    // Moves the caret to the start so the scroll pane opens at the top of the report rather than
    // where setText left it.
    jTextAreaPreview.setCaretPosition(0);
  }

  private JToolBar jToolBar1;

  private void initComponents() {
    jToolBar1 = new JToolBar();

    setLayout(new BorderLayout());
    add(jToolBar1, BorderLayout.NORTH);
  }
}
