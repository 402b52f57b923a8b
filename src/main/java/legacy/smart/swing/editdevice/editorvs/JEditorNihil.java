package legacy.smart.swing.editdevice.editorvs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorNihil extends JLabel implements EditorInterface {
    SimpleParameter param;

    public SimpleParameter getParam() {
        return param;
    }

    /**
     * There is no constructor that takes a parameter, so the label stays empty until this method
     * is called.
     */
    public void setParam(SimpleParameter _param) {
        this.param = _param;

        setText("" + param.getActualViewValue().getView() + " (Editor TODO)");

        ParamEditorFactory.setCommonAction(param,this);

        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setText("" + param.getActualViewValue().getView() + " (Editor TODO)");
            }
        });
    }
}
