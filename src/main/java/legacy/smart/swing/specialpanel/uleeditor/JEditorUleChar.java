/*
 * Drop-down list bound both ways to a parameter that takes one value from a fixed list of view
 * values. setParam fills the model from the parameter's list and selects the current value. It
 * then listens both ways: changes to the parameter move the selection, and each action event
 * stores the selected item's value. Mouse listeners go to the combo box's button children.
 */
package legacy.smart.swing.specialpanel.uleeditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.ule.UleParameter;

public class JEditorUleChar extends JComboBox {

    UleParameter param;

    public JEditorUleChar(UleParameter _param) {
        this();
        setParam(_param);

    }

    public JEditorUleChar() {
        super();
    }

    public UleParameter getParam() {
        return param;
    }

    public void setParam(UleParameter _param) {
        param = _param;
        // Copies the parameter's list into a new model, so later changes to that list do not show
        // here.
        DefaultComboBoxModel cbm = new DefaultComboBoxModel(new Vector<ViewValue>(param.getListForView()));
        this.setModel(cbm);

        updateEditorValue();

        param.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue() {
        // Selection works by equals against the model's items. In a non-editable combo box, a
        // value with no equal item leaves the selection unchanged.
        this.setSelectedItem(param.getActualViewValue());
    }

    private void updateParamValue() {
        ViewValue vv = null;
        try {
            vv = (ViewValue) this.getSelectedItem();
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addMouseListener(MouseListener mouseListener) {
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component component = this.getComponent(i);
            if (component instanceof AbstractButton) {
                AbstractButton abstractButton = (AbstractButton) component;
                abstractButton.addMouseListener(mouseListener);
            }
        }
    }
}
