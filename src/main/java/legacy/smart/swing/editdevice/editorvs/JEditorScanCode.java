/*
 * Lets the user choose one entry of a scan-code parameter's view list from a combo box. setParam
 * builds the model, selects the entry that matches the current value and then keeps both sides in
 * step. A change to "actualValue" reselects the entry, and a change to "listForView" rebuilds the
 * model and then reselects. Each action event writes the selected entry's value back to the
 * parameter.
 */
package legacy.smart.swing.editdevice.editorvs;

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

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterScanCode;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorScanCode extends JComboBox implements EditorInterface {
    ParameterScanCode param;

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        this.param = (ParameterScanCode)_param;

        // The list is loaded before selecting, so the current value can match an entry of the new
        // model.
        updateListForView();

        updateEditorValue();

        ParamEditorFactory.setCommonAction(param,this);
        // Collegamenti a SimpleParameter x Scrivere in Editor


        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });

        // Replacing the model drops the old selection, so updateEditorValue must follow the
        // rebuild.
        param.addPropertyChangeListener("listForView", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateListForView();
                updateEditorValue();
            }
        });

        // JComboBox also fires action events when setSelectedItem changes the selection in code,
        // so parameter-driven reselection echoes back here. This listener is added last, so the
        // initial fill does not write to the parameter.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateParamValue();
            }
        });



    }

    private void updateListForView() {
        // Copies the parameter's list into a new Vector, so the model does not hold the
        // parameter's own collection.
        Vector<ViewValue> v = new Vector<ViewValue>(param.getListForView());
        DefaultComboBoxModel cbm = new DefaultComboBoxModel<ViewValue>(v);
        setModel(cbm);
    }

    private void updateEditorValue() {
        setSelectedItem(param.getActualViewValue());
    }

    /**
     * A null selection or a non-ViewValue item throws; the exception is printed and the parameter
     * keeps its value.
     */
    private void updateParamValue() {
        try {
            ViewValue vv = (ViewValue) getSelectedItem();

            param.setActualValue(vv.getValue());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Passes the listener to the combo's AbstractButton children, such as the arrow button, and
     * not to the combo itself. Only children present at call time receive it.
     */
    @Override
    public void addMouseListener(MouseListener mouseListener) {
        for (int i = 0; i < getComponentCount(); i++) {
            Component component = getComponent(i);
            if (component instanceof AbstractButton) {
                component.addMouseListener(mouseListener);
            }
        }
    }
}
