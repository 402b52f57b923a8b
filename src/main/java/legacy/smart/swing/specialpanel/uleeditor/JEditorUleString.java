/*
 * Right-aligned text field bound both ways to a parameter's actual value as plain text. Changes to
 * the parameter set the field text, and each change of the field's committed value stores the text
 * into the parameter.
 */
package legacy.smart.swing.specialpanel.uleeditor;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import legacy.smart.hhr.ule.UleParameter;

/**
 * Text field whose formatter takes the text as it is. The committed text goes to the parameter
 * unchecked.
 */
public class JEditorUleString extends JFormattedTextField {

    UleParameter param;

    public JEditorUleString(UleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorUleString() {
        super();
        // Without a formatter a commit would change nothing; this one keeps typing in insert mode.
        DefaultFormatter formatter = new DefaultFormatter();
        formatter.setOverwriteMode(false);
        setFormatterFactory(new DefaultFormatterFactory(formatter));
        this.setHorizontalAlignment(JFormattedTextField.RIGHT);
        // Fixed width of 50 pixels, keeping the current preferred height.
        this.setPreferredSize(new Dimension(50, getPreferredSize().height));
        this.setMaximumSize(new Dimension(50, getPreferredSize().height));
    }

    public UleParameter getParam() {
        return param;
    }

    public void setParam(UleParameter _param) {
        param = _param;
        // Shows the value before the listeners are added, so this first fill writes nothing back.
        updateEditorValue();

        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });

        param.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
    }

    private void updateEditorValue() {
        String v = param.getActualValue();
        // setText alone does not change the committed value, so this does not trigger
        // updateParamValue.
        setText(v);
    }

    private void updateParamValue() {
        // Stores the whole text as it is, including empty text, with no checks.
        String text = getText();
        param.setActualValue(text);
    }
}
