/*
 * A Swing panel holding one button that shows the parameter's current view text and, when pressed,
 * opens a DriverLicenseUsaDialogEditor with the parameter's field and separator lists and its
 * current values. After the dialog's setVisible returns without cancel, the chosen entries are
 * encoded into space-separated DLB and DLX tokens and stored as the parameter's actual value. A
 * listener on the parameter's "actualValue" property keeps the button text in step with changes
 * made elsewhere. setParam must run before the button is usable, since it wires both listeners.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JUtil;

import org.apache.commons.lang.StringUtils;

public class JEditorDriverLicense extends JPanel implements EditorInterface {
    /**
     * Serves as both the value display and the dialog trigger; mouse listeners and the enabled
     * state are routed to it instead of the panel.
     */
    JButton open = new JButton();
    ParameterDriverLicense param;

    public JEditorDriverLicense(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorDriverLicense() {
        setLayout(new BorderLayout());
        add(open, BorderLayout.CENTER);
    }

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        // Any other parameter type makes this cast throw ClassCastException.
        this.param = (ParameterDriverLicense) _param;
        ParamEditorFactory.setCommonAction(this.param, this);

        refreshTextButton();
        // Each setParam call adds another listener here and another on the button, without
        // removing earlier ones.
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            }
        });
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DriverLicenseUsaDialogEditor dialog = DriverLicenseUsaDialogEditor.create(open, param.listForViewDataField, param.listForViewSeparatorField, param.actualValueToViewValueList(), param.getMaxLen(), param.getMinLen(), true);
                dialog.setTitle(param.getContext());
                dialog.pack();

                JUtil.locateOnScreenCenter(dialog);
                dialog.setVisible(true);
                if (dialog.cancel == false) {
                    List selected = dialog.getListTo();
                    List<String> resultValue = new ArrayList<String>();
                    int count = 1;
                    List<ViewValue> listVV = new ArrayList<ViewValue>();
                    // Each DLB entry first flushes the DLX entries gathered since the previous DLB
                    // as one separator token, then emits its own token; other types are ignored.
                    // Example: DLX a, DLB "5", DLX b gives DLX01<a>, DLB0105, DLX02<b>, with count
                    // going from 1 to 2 after the DLB.
                    for (Iterator<ViewValue> i = selected.iterator(); i.hasNext();) {
                        ViewValue vv = i.next();
                        String valueS = "";
                        if ("DLB".equals(vv.getType())) {
                            resultValue.add(getSepValue(listVV, count));
                            valueS = vv.getValue();
                            // Pads to at least two characters, so "5" becomes "05" while longer
                            // values are kept whole.
                            valueS = StringUtils.leftPad(valueS, 2, "0");

                            // Two hex digits up to count 255; 256 would give "100", which is
                            // three.
                            String countHex = Integer.toHexString(count);
                            countHex = StringUtils.leftPad(countHex, 2, "0");

                            String valueParamSingle = vv.getType() + countHex + valueS;

                            resultValue.add(valueParamSingle);
                            count++;
                        } else if ("DLX".equals(vv.getType())) {
                            listVV.add(vv);
                        }
                    }
                    // A trailing separator token is always added, even when no DLX entries follow
                    // the last DLB.
                    resultValue.add(getSepValue(listVV, count));
                    String value = StringUtils.join(resultValue.iterator(), " ");
                    param.setActualValue(value);
                    refreshTextButton();
                }
            }

        });
    }

    // Builds the separator entry from the collected DLX values, then clears them.
    private String getSepValue(List<ViewValue> listVV, int count) {
        String valueStemp;//sepValue
        valueStemp = param.pStringHexSample.viewValueToActualValue(listVV);

        String countHex = Integer.toHexString(count);
        countHex = StringUtils.leftPad(countHex, 2, "0");
        // Clearing the caller's list is what keeps each separator token limited to the entries
        // since the previous DLB.
        listVV.clear();
        return "DLX" + countHex + valueStemp;
    }

    private void refreshTextButton() {
        String text = param.getActualViewValue().getView();
        // Centers within 26 characters; center leaves longer text untouched rather than truncating
        // it.
        text = StringUtils.center(text, 26, " ");
        open.setText(" " + text + " ");
        open.setToolTipText(text);
    }

    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    public void setEnabled(boolean enabled) {
        // Only the button is disabled; the panel's own enabled state is not changed.
        open.setEnabled(enabled);
    }
}
