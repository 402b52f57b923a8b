/*
 * Edits the transmit order of an ADV parameter, which is held in its tx-order hex-range
 * sub-parameter, through a button and a selection dialog. Entries whose value is "0" are filtered
 * out of the button label, the choices and the preselection alike. The dialog's maximum becomes
 * the number of available entries when duplication is off, and its minimum is always 1. A
 * confirmed choice is converted, its first character dropped, right-padded with '0' to numAdd +
 * numField characters and prefixed with that count in decimal, then written to the sub-parameter.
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
import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JUtil;

import org.apache.commons.lang.StringUtils;

public class JEditorStringHexRangeADVSort extends JPanel implements EditorInterface {
    JButton open = new JButton();

    ParameterADV param;

    /**
     * Takes a ParameterADV directly, while setParam accepts any SimpleParameter and casts it.
     */
    public JEditorStringHexRangeADVSort(ParameterADV _param) {
        this();
        setParam(_param);
    }

    public JEditorStringHexRangeADVSort() {
        setLayout(new BorderLayout());
        add(open, BorderLayout.CENTER);

    }

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        this.param = (ParameterADV) _param;

        ParamEditorFactory.setCommonAction(param,this);

        refreshTextButton();

        // Listens on the ADV parameter, although both the dialog and the label read the tx-order
        // sub-parameter.
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            }
        });



        open.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ParameterStringHexRange phex = param.getTxOrderP();

                // Both lists are copied and then filtered into new lists, so the sub-parameter's
                // own collections are never changed.
                List listForView = new ArrayList<ViewValue>(phex.listForView);
                listForView = removeParamNotDefined(listForView);


                int max = param.getTxOrderP().getMaxLen();
                List selectedView = new ArrayList<ViewValue>(phex.actualValueToViewValueList());
                selectedView = removeParamNotDefined(selectedView);

                boolean duplicate = param.isOrdTxTypeDuplication();
                // Without duplication each entry can be picked at most once, so the limit is the
                // filtered count. Example: 5 non-zero entries allow at most 5 picks.
                if (!duplicate) max = listForView.size();

                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(
                        open,
                        listForView,
                        selectedView,
                        max, 1 , duplicate);
                dialog.setTitle(param.getContext());
                dialog.pack();
                JUtil.locateOnScreenCenter(dialog);
                dialog.setVisible(true);
                if (!dialog.cancel) {
                    List selected = dialog.getListTo();
                    String value = param.getTxOrderP().viewValueToActualValue(selected);
                    // Worked example with numAdd + numField = 6: a converted "X123" becomes "123",
                    // is padded to "123000" and is stored as "6123000". An empty converted value
                    // makes substring(1) throw StringIndexOutOfBoundsException.
                    value = value.substring(1); // Tolgo il primo carattere
                    int k = param.getNumAdd() + param.getNumField();
                    // rightPad never truncates, so a value longer than k keeps its full length
                    // after the k prefix.
                    value = StringUtils.rightPad(value,param.getNumAdd() + param.getNumField(),"0");
                    value = k + value;
                    param.getTxOrderP().setActualValue(value);
                    refreshTextButton();
                }
            }
        });
    }

    /**
     * Returns a new list holding, in their original order, the entries whose value is not "0"; the
     * input list is not modified.
     */
    private List removeParamNotDefined(List listForView) {
        List listForView2 = new ArrayList();

        {
            Iterator it = listForView.iterator();
            while (it.hasNext()) {
                ViewValue vv = (ViewValue) it.next();

                if (!vv.getValue().equals("0")) {
                    listForView2.add(vv);
                }
            }
        }

        return listForView2;
    }

    private void refreshTextButton() {

        List list = param.getTxOrderP().actualValueToViewValueList();
        list = removeParamNotDefined(list);

        // Each remaining entry's toString is joined with " | ". Example: entries A and B give "A |
        // B", which is then centered to 26 characters.
        String text =  StringUtils.join(list.iterator(), " | ");

        text = StringUtils.center(text, 26, " ");
        open.setText(" " + text + " ");
        open.setToolTipText(text);
    }

    /**
     * Mouse listeners are attached to the button, which fills the panel and receives the clicks.
     */
    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    /**
     * Only the button's enabled state changes; the panel's own enabled flag is untouched.
     */
    public void setEnabled(boolean enabled) {
        open.setEnabled(enabled);
    }
}
