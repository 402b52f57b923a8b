/*
 * A Swing panel with an edit button above a read-only HTML pane that renders the parameter's view
 * values. The button opens a DriverLicenseUsaDialogEditorMuseo with the parameter's three view
 * lists and current values. Unless the dialog is cancelled, the parameter converts the chosen list
 * into its actual value. A listener on "actualValue" re-renders the pane whenever the value
 * changes.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicenseMuseo;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class JEditorDriverLicenseMuseo extends JPanel implements EditorInterface {
    JButton open = new JButton();
    ParameterDriverLicenseMuseo param;
    private JEditorPane edit;

    public JEditorDriverLicenseMuseo(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorDriverLicenseMuseo() {
        setLayout(new BorderLayout());
        add(open, BorderLayout.NORTH);
        // The label is looked up in LRes by key, so it follows the loaded language resources.
        open.setText(LRes.getString("EDIT_LABEL"));
        edit = new JEditorPane();
        edit.setEditable(false);
        HTMLEditorKit kit = new HTMLEditorKit();
        edit.setEditorKit(kit);
        // The document comes from the same HTMLEditorKit, so the markup later passed to setText is
        // parsed as HTML.
        Document doc = kit.createDefaultDocument();
        edit.setDocument(doc); 
        // Preferred, maximum and minimum sizes are all the same 400 by 200, so layouts neither
        // stretch nor shrink the panel.
        setPreferredSize(new Dimension(400, 200));
        setMaximumSize(new Dimension(400, 200));
        setMinimumSize(new Dimension(400, 200));
        JScrollPane jScrollPane = new JScrollPane(edit);

        add(jScrollPane, BorderLayout.CENTER);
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
                if (dialog.cancel == false) {
                    List selected = dialog.getListTo();
                    // Turning the selected list into the stored string is left entirely to the
                    // parameter.
                    String value = param.viewValueToActualValue(selected);
                    param.setActualValue(value);
                    // If setActualValue fires an "actualValue" change, the pane is also rebuilt
                    // through the listener, so it may render twice.
                    refreshTextButton();
                }
            }

        });
    }

    private void refreshTextButton() {
        StringBuilder sb = new StringBuilder();
        // The whole text sits in a nowrap span, so lines break only at the explicit br tags.
        sb.append("<span nowrap=\"nowrap\">");
        List<ViewValue> viewValueList = param.actualValueToViewValueList();
        for (ViewValue vv : viewValueList)
        {
            // Type "01" entries are shown as blue text; every other type is shown in brackets, so
            // a view "X" appears as [X].
            if(vv.getType().equalsIgnoreCase("01"))
            {
                sb.append("<span nowrap=\"nowrap\" style=\"color:blue\">");
                sb.append(vv.getView());
                sb.append("</span>");
                // break the line after CR or LF characters
                int i = Integer.parseInt(vv.getValue(), 16);
                if (i==13||i==10)
                {
                    sb.append("<br>");
                }
            }
            else
            {
                sb.append("[");
                sb.append(vv.getView());
                sb.append("]");
            }
        }
        sb.append("</span>");
        // setText replaces the whole document, so each refresh starts from empty.
        edit.setText(sb.toString());
    }

    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    public void setEnabled(boolean enabled) {
        // Only the button is disabled; the pane stays as it is.
        open.setEnabled(enabled);
    }
}
