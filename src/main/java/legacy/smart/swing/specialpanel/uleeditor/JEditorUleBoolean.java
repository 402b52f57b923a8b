/*
 * Check box bound both ways to a parameter whose actual value is "1" when ticked and "0" when
 * unticked. Changes to the parameter set the tick, and every change to the tick writes the value
 * back.
 */
package legacy.smart.swing.specialpanel.uleeditor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import legacy.smart.hhr.ule.UleParameter;

public class JEditorUleBoolean extends JCheckBox {

    UleParameter param;

    public JEditorUleBoolean(UleParameter _param) {
        this();
        setParam(_param);

    }

    public JEditorUleBoolean() {
        super();
    }

    public UleParameter getParam() {
        return param;
    }

    public void setParam(UleParameter _param) {
        param = _param;

        updateEditorValue();
        param.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue() {
        // Any value other than "1", e.g. "0" or "2", shows as unticked.
        setSelected(param.getActualValue().equals("1"));
    }

    private void updateParamValue() {
        try {
            String vv = isSelected() ? "1" : "0";
            // Runs for each item event, including those raised by updateEditorValue, so a change
            // that comes from the parameter is also written back as "1" or "0".
            param.setActualValue(vv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
