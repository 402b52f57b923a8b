/*
 * A Swing panel with an edit button over a read-only plain-text area of 8 rows by 35 columns that
 * lists the parameter's view values. The button opens a DriverLicenseUsaDialogEditorMuseo with the
 * parameter's three view lists and current values. Unless the dialog is cancelled, the parameter
 * converts the selected list into its actual value. A listener on "actualValue" rewrites the text
 * area after every change.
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicenseMuseo;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class JEditorDriverLicenseMuseo1 extends JPanel implements EditorInterface {
    JButton open = new JButton();
    ParameterDriverLicenseMuseo param;
    private JTextArea textArea;

    public JEditorDriverLicenseMuseo1(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorDriverLicenseMuseo1() {
        setLayout(new BorderLayout());
        // The button is in CENTER and the text area in SOUTH, so any extra height goes to the
        // button.
        add(open, BorderLayout.CENTER);
     	// The label is looked up in LRes by key.
     	open.setText(LRes.getString("EDIT_LABEL"));
     	 textArea = new JTextArea(8, 35);
         JScrollPane scrollPane = new JScrollPane(textArea);
         textArea.setEditable(false);
        add(scrollPane, BorderLayout.SOUTH);
    }

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        this.param = (ParameterDriverLicenseMuseo) _param;
        ParamEditorFactory.setCommonAction(this.param, this);

        refreshTextButton();
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            }
        });
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DriverLicenseUsaDialogEditorMuseo dialog = DriverLicenseUsaDialogEditorMuseo.create(open, param.listForViewDriverFieldField1, param.listForViewDriverFieldField2, param.listForViewCharField, param.actualValueToViewValueList(), param.getMaxLen(), param.getMinLen(), true);
                dialog.setTitle(" "+LRes.getString("EDIT_LABEL")+" "+param.getNameLang());
                dialog.pack();

                JUtil.locateOnScreenCenter(dialog);
                dialog.setVisible(true);
                // The parameter is changed only when the dialog was not cancelled.
                if (dialog.cancel == false) {
                    List selected = dialog.getListTo();
                    String value = param.viewValueToActualValue(selected);
                    param.setActualValue(value);
                    // If setActualValue fires an "actualValue" change, the listener also
                    // refreshes, so the text may be rebuilt twice.
                    refreshTextButton();
                }
            }

        });
    }

    private void refreshTextButton() {
        // append accumulates text, so the area is emptied first to avoid repeating the old
        // content.
        textArea.setText("");
        List<ViewValue> viewValueList = param.actualValueToViewValueList();
        for (ViewValue vv : viewValueList)
        {
            // Both branches append the view text unchanged; only type "01" entries can add a line
            // break.
            if(vv.getType().equalsIgnoreCase("01"))
            {
                textArea.append(vv.getView());
                // break the line after CR or LF characters
                int i = Integer.parseInt(vv.getValue(), 16);
                if (i==13||i==10)
                {
                	textArea.append("\n");
                }
            }
            else
            {
            	textArea.append(vv.getView());
            }
        }
    }

    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    public void setEnabled(boolean enabled) {
        open.setEnabled(enabled);
    }
}
