/*
 * Edits a list-valued hex-range parameter through a single button. The button shows the
 * parameter's current view text and is relabeled when "actualValue" changes. Clicking it opens
 * StringHexRangeDialogEditor with every available entry, the current selection and the parameter's
 * length limits. Unless the dialog was cancelled, the chosen list is turned back into an actual
 * value and stored.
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
import legacy.smart.hhr.configuration.parametertype.ParameterStringFilledHexRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JUtil;

import org.apache.commons.lang.StringUtils;

public class JEditorStringFilledHexRange extends JPanel implements EditorInterface {
    JButton open = new JButton();

    ParameterStringFilledHexRange param;

    /**
     * Calls the empty constructor first, so the button is in the layout before setParam labels it.
     */
    public JEditorStringFilledHexRange (SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorStringFilledHexRange () {
        setLayout(new BorderLayout());
        add(open, BorderLayout.CENTER);

    }

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        this.param = (ParameterStringFilledHexRange) _param;

        ParamEditorFactory.setCommonAction(param,this);

        refreshTextButton();

        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            }
        });



        open.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The limits are passed as maximum then minimum; the dialog is read as soon as
                // setVisible returns.
                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(
                        open,
                        param.listForView,
                        param.actualValueToViewValueList(),
                        param.getMaxLen(), param.getMinLen(), true);
                dialog.setTitle(param.getContext());
                dialog.pack();
                JUtil.locateOnScreenCenter(dialog);
                dialog.setVisible(true);
                // On cancel nothing is written and the label keeps the old text.
                if (!dialog.cancel) {
                    List selected = dialog.getListTo();
                    String value = param.viewValueToActualValue(selected);
                    // The "actualValue" listener may already relabel the button; the explicit
                    // refresh below updates it either way.
                    param.setActualValue(value);
                    refreshTextButton();
                }
            }
        });
    }

    /**
     * StringUtils.center pads to 26 characters and leaves longer text as it is. Example: "AB" gets
     * 12 spaces on each side, plus one more space each side on the button; the tooltip gets the
     * padded text without the outer spaces.
     */
    private void refreshTextButton() {
        String text = param.getActualViewValue().getView();

        text = StringUtils.center(text, 26, " ");
        open.setText(" " + text + " ");
        open.setToolTipText(text);
    }

    /**
     * Mouse listeners go to the button, which fills the panel and receives the clicks.
     */
    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    /**
     * Only the button is enabled or disabled; the panel's own enabled flag is not changed.
     */
    public void setEnabled(boolean enabled) {
        open.setEnabled(enabled);
    }
}
