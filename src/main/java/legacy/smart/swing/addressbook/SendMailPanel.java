/*
 * Lays out a mail form on a JGoodies FormLayout grid: a sender row (a button that opens
 * preferences, plus a label), then To, Subject and Message text fields. Sender name, sender email
 * and SMTP host are read from the application preferences, not from fields on this panel.
 * getSendInfos combines those preference values with the current field text into a new SendInfos,
 * and addTo merges one more address into the To field.
 */
package legacy.smart.swing.addressbook;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.smart.swing.preferences.JPrefsPanel;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class SendMailPanel extends JPanel {

    JTextField toEmails;
    JTextField subj;
    JTextField message;
    /**
     * Fetched once at construction; setSendText and getSendInfos read properties through it on
     * every call.
     */
    AppPreference pref = AppPreference.get();
    JLabel fromLabel;

    public SendMailPanel() {
        initComponents();
    }

    public void setSendText() {
        // With name "Ann" and email "a@x", the label reads "Ann <a@x>"; with neither stored, it
        // reads " <>".
        String froms = pref.getProperty("sendMail.fromName", "") + " <" + pref.getProperty("sendMail.fromEmail", "") + ">";
        fromLabel.setText(froms);
    }
    private void initComponents() {
        CellConstraints cc = new CellConstraints();
        // Odd columns and rows are gaps. Columns 2 and 6 hold labels, columns 4 and 8 fill and
        // share extra width equally (weight 1.0), and content rows are 2, 4, 6, 8 and 10.
        this.setLayout(new FormLayout(
                new ColumnSpec[]{
                    com.jgoodies.forms.factories.FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec("max(50dlu;pref)"),
                    com.jgoodies.forms.factories.FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100),1.0),
                    com.jgoodies.forms.factories.FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec("max(50dlu;pref)"),
                    com.jgoodies.forms.factories.FormFactory.LABEL_COMPONENT_GAP_COLSPEC,                    
                    new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100),1.0),
                    com.jgoodies.forms.factories.FormFactory.LABEL_COMPONENT_GAP_COLSPEC                   
                },
                new RowSpec[]{
                    com.jgoodies.forms.factories.FormFactory.LINE_GAP_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.PREF_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.LINE_GAP_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.PREF_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.LINE_GAP_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.PREF_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.LINE_GAP_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.PREF_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.LINE_GAP_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.PREF_ROWSPEC,
                    com.jgoodies.forms.factories.FormFactory.LINE_GAP_ROWSPEC
                }));
        JButton jbPreferences = JUtil.getJButtonToolBar(JUtil.getIcon(LRes.getString("ACT_PREFERENCE.IMAGE")));
        jbPreferences.setText(LRes.getString("AB_SENDER_LABEL") + ":");
        fromLabel = new JLabel();
        // fromLabel must be created before this call, because setSendText writes into it.
        setSendText();
        jbPreferences.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                JPrefsPanel prefPanel = JPrefsPanel.get();
                JUtil.locateOnScreenCenter(prefPanel);
                prefPanel.setVisible(true);
                setSendText();
            }
        });
        this.add(jbPreferences, cc.xy(2, 2, CellConstraints.RIGHT, CellConstraints.CENTER));
        this.add(fromLabel, cc.xy(4, 2));

        JLabel l_toEmails = new JLabel(LRes.getString("AB_TOEMAILS_LABEL")+":");
        toEmails = new JTextField();
        this.add(l_toEmails, cc.xy(2, 4, CellConstraints.RIGHT, CellConstraints.CENTER));
        // Spanning five columns from column 4 makes the field cover columns 4 through 8, the full
        // width to the right of the label.
        this.add(toEmails, cc.xywh(4, 4, 5, 1));

       
        JLabel l_subj = new JLabel(LRes.getString("AB_SUBJECT_LABEL")+":");
        subj = new JTextField();
        this.add(l_subj, cc.xy(2, 6, CellConstraints.RIGHT, CellConstraints.CENTER));
        this.add(subj, cc.xywh(4, 6, 5, 1));


        JLabel l_message = new JLabel(LRes.getString("AB_MESSAGE_LABEL")+":");
        message = new JTextField();
        // The message goes in row 10, so row 8 holds no component.
        this.add(l_message, cc.xy(2, 10, CellConstraints.RIGHT, CellConstraints.CENTER));
        this.add(message, cc.xywh(4, 10, 5, 1));

    }

    /**
     * Rebuilds the To list as a set keyed by exact, untrimmed strings, so "a@x" and " a@x" both
     * remain, while an exact repeat is kept once. A null or blank email leaves the entries
     * unchanged. HashMap key order is unspecified, so the joined text may list addresses in a
     * different order than before; for example, adding "a@x" to "a@x,b@y" still gives two
     * addresses, in either order.
     */
    public void addTo(String email) {
        String[] emails = toEmails.getText().split(",");
        HashMap ex = new HashMap();
        for (String e : emails) {
            if (e.trim().length()>0) ex.put(e, "1");
        }
        if (email!=null && email.trim().length()>0) ex.put(email, "1");
        toEmails.setText(StringUtils.join(ex.keySet().iterator(), ","));
    }

    /**
     * The message argument uses the six-argument constructor, so an empty message field gives an
     * empty body and not the single-space default.
     */
    public SendInfos getSendInfos() {
        return new SendInfos(toEmails.getText(), pref.getProperty("sendMail.fromName", ""), pref.getProperty("sendMail.fromEmail", ""), subj.getText(), pref.getProperty("sendMail.smtp", ""),message.getText());
    }

    public JTextField getTosField() {
        return toEmails;
    }
}
