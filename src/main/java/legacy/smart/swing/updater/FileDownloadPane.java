/*
 * A panel with a file-name label above a progress bar, laid out with a JGoodies FormLayout. Both
 * fields are public, so the updater dialog can drive the bar directly and pass the whole pane to
 * the download code.
 */
package legacy.smart.swing.updater;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class FileDownloadPane extends JPanel {
   public JProgressBar downloadProgress;
   public JLabel fileNameLabel;
   public FileDownloadPane() {

       initComponents();
      
   }
   
   private void initComponents() 
   {
       fileNameLabel= new JLabel();
       downloadProgress= new JProgressBar();
       
       CellConstraints cc = new CellConstraints();
       
       // Columns are a gap, a fill column 300 horizontal dialog units wide that takes all extra
       // width, and a gap. Rows are a 14-unit centered row for the label and a preferred-height
       // row for the bar, each set between line gaps.
       setLayout(new FormLayout( 
                   new ColumnSpec[] {
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(300), 1.0),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC
                   },
                   new RowSpec[] {
                        FormFactory.LINE_GAP_ROWSPEC,
                        new RowSpec(RowSpec.CENTER, Sizes.dluX(14), 0.0),
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.PREF_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC
                   }));
       
       fileNameLabel.setText("");
       // Cell (2,2) is the fixed-height row in the wide column, and (2,4) below it holds the bar.
       add(fileNameLabel, cc.xy(2,2));
       
       add(downloadProgress, cc.xy(2,4));
   }
}
