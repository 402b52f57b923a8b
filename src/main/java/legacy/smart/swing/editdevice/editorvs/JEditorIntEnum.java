/*
 * A combo box offering the parameter's view values. Picking an item stores that item's value in
 * the parameter, and a change of the parameter's "actualValue" selects the matching item. When the
 * parameter's table reference name ends in "Color", items are drawn by ComboBoxRenderer.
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
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorIntEnum extends JComboBox implements EditorInterface {
    ParameterIntEnum param;

    public JEditorIntEnum(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorIntEnum() {
    }

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        this.param = (ParameterIntEnum) _param;
        // The name may be null, in which case the default renderer is kept.
        String tabeRefName = this.param.getTableRefName();
        if (tabeRefName != null) {
            boolean isColor = tabeRefName.endsWith("Color");
            if (isColor) {
                System.out.println("color");
                ComboBoxRenderer renderer = new ComboBoxRenderer(this.param);
                this.setRenderer(renderer);
            }
        }

        // The list is copied into a Vector because DefaultComboBoxModel takes an array or a
        // Vector.
        Vector v = new Vector(this.param.getListForView());
        DefaultComboBoxModel cbm = new DefaultComboBoxModel(v);
        setModel(cbm);

        // The first selection happens before the ActionListener is added, so it does not write
        // back to the parameter.
        updateEditorValue();
        ParamEditorFactory.setCommonAction(this.param, this);
        this.param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });

        // JComboBox fires action events on setSelectedItem as well, so selections driven by the
        // parameter also rewrite the same value into it.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue() {
        // On a non-editable combo box, an item not found in the model by equals is rejected and
        // the current selection stays.
        setSelectedItem(this.param.getActualViewValue());
    }

    private void updateParamValue() {
        try {
            // With no selection, getValue throws NullPointerException; this and any other
            // exception is printed and the parameter is left unchanged.
            ViewValue vv = (ViewValue) getSelectedItem();
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addMouseListener(MouseListener mouseListener) {
        // only the combo box's button children receive the listener
        for (int i = 0; i < getComponentCount(); i++) {
            Component component = getComponent(i);
            if (component instanceof AbstractButton) {
                component.addMouseListener(mouseListener);
            }
        }
    }
}
