/*
 * Builds a small panel with a centred status label over an OK button on a three-column form grid.
 * Callers change the label through setControlLabel and attach their own action to the public
 * okButton, because the panel registers no listener itself.
 */
package legacy.smart.swing.updater;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import javax.swing.JButton;
import javax.swing.JLabel;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class UpdaterControlPane extends javax.swing.JPanel {

    private javax.swing.JLabel controlLabel;
    /**
     * Public so the owner can add listeners and change the button.
     */
    public javax.swing.JButton okButton;
    
    /** Creates new form UpdaterControlPane */
    public UpdaterControlPane() {
        //Configuro i vari componenti grafici             
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        controlLabel = new JLabel();
        CellConstraints cc = new CellConstraints();
        
        // Columns alternate gap and content, giving content columns 2, 4 and 6, each at least 100
        // dialog units wide and growing equally. Rows likewise give preferred-height content rows
        // 2, 4 and 6.
        setLayout(new FormLayout(
                new ColumnSpec[] {
            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1.0),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1.0),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1.0),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC
        },
                new RowSpec[] {
            FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.PREF_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.PREF_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.PREF_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC
        }
        ));
        
        // controlLabel
        controlLabel.setText("");
        // The label spans columns 2 to 6, including the gaps between them, on row 2 and stays
        // centred both ways.
        add(controlLabel, cc.xywh(2,2,5,1,CellConstraints.CENTER,CellConstraints.CENTER));
        
        okButton = new JButton(LRes.getString("UPD_OK_BUTTON"));               
        okButton.setIcon(JUtil.getIcon("update_internet.gif"));
        // The button sits in the right-hand content column on the bottom row; row 4 is left empty
        // as spacing.
        add(okButton, cc.xy(6,6));
    }

    public void setControlLabel(String txt) {
        controlLabel.setText(txt);
    }
}
