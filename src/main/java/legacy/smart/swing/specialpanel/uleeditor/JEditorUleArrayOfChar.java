/*
 * Shows a parameter that holds several values as one button whose caption is the parameter's
 * current view text, and edits it through a list dialog. setParam binds the button to the
 * parameter. Changes to the parameter's "value" property re-caption the button. A click opens the
 * dialog, converts the chosen view values back into one actual value and stores it. Mouse
 * listeners and the enabled state go to the button, not to the panel.
 */
package legacy.smart.swing.specialpanel.uleeditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.editdevice.editorvs.StringHexRangeDialogEditor;
import legacy.smart.swing.util.JUtil;

import org.apache.commons.lang.StringUtils;

public class JEditorUleArrayOfChar extends JPanel {

    JButton open = new JButton();

    UleParameter param;

    public JEditorUleArrayOfChar(UleParameter _param) {
        this();
        setParam(_param);

    }

    public JEditorUleArrayOfChar() {
        super();
        this.setLayout(new BorderLayout());
        add(open, BorderLayout.CENTER);
    }

    public UleParameter getParam() {
        return param;
    }

    public void setParam(UleParameter _param) {
        param = _param;
        // Sets the caption once now, because the listener below reacts only to later changes.
        refreshTextButton();
        param.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            }
        });
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(
                        open,
                        param.getListForView(),
                        param.actualValueToViewValueList(),
                        param.getMax(),
                        param.getMin(),
                        true);
                dialog.setTitle("Edit " + param.getName());
                dialog.pack();
                JUtil.locateOnScreenCenter(dialog);
                // The lines below read the dialog's result, so they rely on setVisible returning
                // only after the dialog has closed.
                dialog.setVisible(true);
                if (!dialog.cancel) {
                    List selected = dialog.getListTo();
                    String value = param.viewValueToActualValue(selected);
                    param.setActualValue(value);
                    refreshTextButton();
                }
            }
        });
    }

    private void refreshTextButton(){
        String text = param.getActualViewValue().getView();
        // Pads the text to at least 26 characters, e.g. "AB" gets 12 spaces on each side; longer
        // text is left as it is.
        text = StringUtils.center(text,26," ");
        open.setText(" "+text+" ");
        open.setToolTipText(text);
    }

    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    public void setEnabled(boolean enabled) {
        open.setEnabled(enabled);
    }
}
