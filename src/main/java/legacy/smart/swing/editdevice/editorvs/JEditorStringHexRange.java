/*
 * Shows a hex-range parameter's current view text on a button and edits it in a dialog. setParam
 * labels the button and then relabels it on each "actualValue" change. A click opens
 * StringHexRangeDialogEditor with all available entries, the entries decoded from the current
 * value and the maximum and minimum lengths. If the user confirms, the chosen list is converted to
 * the parameter's stored form and written back.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JUtil;

import org.apache.commons.lang.StringUtils;

public class JEditorStringHexRange extends JPanel implements EditorInterface {
    JButton open = new JButton();

    ParameterStringHexRange param;

    /**
     * The no-argument constructor builds the layout first; setParam then connects the parameter.
     */
    public JEditorStringHexRange (SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorStringHexRange () {
        setLayout(new BorderLayout());
        add(open, BorderLayout.CENTER);

    }

    public SimpleParameter getParam() {
        return param;
    }

    /**
     * The cast throws ClassCastException unless the parameter is a ParameterStringHexRange; each
     * call adds another listener to both the parameter and the button.
     */
    public void setParam(SimpleParameter _param) {
        this.param = (ParameterStringHexRange) _param;

        ParamEditorFactory.setCommonAction(param,this);

        refreshTextButton();

        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            }
        });



        open.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The maximum length comes before the minimum length in the argument order.
                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(
                        open,
                        param.listForView,
                        param.actualValueToViewValueList(),
                        param.getMaxLen(), param.getMinLen(), true);
                dialog.setTitle(param.getContext());
                dialog.pack();
                JUtil.locateOnScreenCenter(dialog);
                dialog.setVisible(true);
                // A cancelled dialog leaves the parameter and the label untouched.
                if (!dialog.cancel) {
                    List selected = dialog.getListTo();
                    String value = param.viewValueToActualValue(selected);
                    param.setActualValue(value);
                    refreshTextButton();
                }
            }
        });
    }

    /**
     * The text is padded to at least 26 characters so the button keeps a steady width. Example: a
     * 4-character text gets 11 spaces on each side before the outer single spaces are added.
     */
    private void refreshTextButton() {
        String text = param.getActualViewValue().getView();

        text = StringUtils.center(text, 26, " ");
        open.setText(" " + text + " ");
        open.setToolTipText(text);
    }

    /**
     * Clicks land on the button that fills the panel, so the listener is attached there.
     */
    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    public void setEnabled(boolean enabled) {
        open.setEnabled(enabled);
    }
}
