/*
 * Edits a multi-line string parameter whose stored value ends with an ETX terminator. A text pane
 * over a LimitedStyledDocument sits in a scroll pane and is editable only in developer mode;
 * otherwise setParam adds a warning label above it. A parameter change is copied into the pane
 * later on the Swing event thread, with the terminator stripped. Every document insert, remove or
 * attribute change writes the trimmed text back with the terminator added.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.belnozo.controller.system.ChromiumEngine;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterStringETX;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.util.LRes;

public class JEditorStringETX extends JPanel implements EditorInterface {

    ParameterStringETX param;

    private JTextPane textPane;
    private boolean editable = false;

    /**
     * Built with MAX_CHARACTERS; that field is a compile-time constant, so it is already 500 here
     * even though it is declared below.
     */
    private LimitedStyledDocument lsd = new LimitedStyledDocument(MAX_CHARACTERS);
    static final int MAX_CHARACTERS = 500;


    public JEditorStringETX () {
        super(new BorderLayout());



         textPane = new JTextPane(lsd);

        // Read once at construction; a later change of developer mode does not affect an existing
        // editor.
        editable = ChromiumEngine.getInstance().IsDeveloperMode();

        textPane.setEditable(editable);
        textPane.setCaretPosition(0);
        textPane.setMargin(new Insets(5,5,5,5));
        // Registered at construction, so the setText calls made by updateEditorValue also run
        // updateParamValue.
        lsd.addDocumentListener( new MyDocumentListener());

        JScrollPane sp = new JScrollPane(textPane);
        sp.setMinimumSize(new Dimension(Integer.MAX_VALUE,200));
        sp.setPreferredSize(new Dimension(200, 200));
        add(sp, BorderLayout.CENTER);



    }

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        this.param = (ParameterStringETX) _param;

        // The warning label goes into the NORTH slot each time setParam is called on a read-only
        // editor.
        if (!editable) {
            Object[] arguments = {param.getNameLang()};
            String msg = MessageFormat.format(LRes.getString("ADV_2D_WARNING"), arguments);

            add(new javax.swing.JLabel(msg),BorderLayout.NORTH);
        }



        updateEditorValue();

        ParamEditorFactory.setCommonAction(param,this);

        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });


    }

    /**
     * The value is read when the Runnable runs, not when the event fires. Example: stored "ABC"
     * plus ETX shows "ABC"; only one trailing terminator is removed.
     */
    private void updateEditorValue() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                String v = param.getActualValue();

                if (v.endsWith(param.ETX) ) {
                    v = v.substring(0,v.length()-1);
                }

                String vOld = textPane.getText();

                if (vOld == null) vOld = "";

                // Skipping an unchanged text avoids document events. setText replaces the content
                // with a remove and an insert, and each of them runs updateParamValue.
                if (!vOld.equals(v)) {
                    textPane.setText(v);
                }

            }
        });
    }

    /**
     * Example: pane text "ABC \n" is trimmed to "ABC" and stored as "ABC" plus ETX; a value that
     * already ends with ETX gets no second one.
     */
    private void updateParamValue() {
        String value = textPane.getText();

        if (value == null) value = "";
        value = value.trim();

        if (!value.endsWith(param.ETX) ) {
            value += param.ETX;
        }


        param.setActualValue(value);
    }


    /**
     * Mouse listeners go to the text pane, because it covers the panel and receives the clicks.
     */
    public void addMouseListener(MouseListener mouseListener) {
        textPane.addMouseListener(mouseListener);
    }

    /**
     * Only the text pane changes its enabled state; the panel's own enabled flag stays as it was.
     */
    public void setEnabled(boolean enabled) {
         textPane.setEnabled(enabled);
    }



    protected class MyDocumentListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            updateParamValue();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateParamValue();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateParamValue();
        }
    }

}
