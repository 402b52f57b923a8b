/*
 * Reports exceptions to the user in two ways. The static showException logs the exception and
 * shows a JOptionPane with the HTML-wrapped message. It uses SmartException.type as the message
 * type, otherwise ERROR_MESSAGE, and a null parent is replaced by ActiveWindowTracker's active
 * window. The instance form is a modal JDialog that makeShowPanel fills with the exception class
 * and message, a "More..." button for the full stack trace, and a Close button. getMessageText
 * takes the innermost cause's message when there is a cause, otherwise the exception's own message
 * cut at the first ';'.
 */
package legacy.smart.swing.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JException extends JDialog {
    static Logger log = LogManager.getLogger(JException.class.getName());
    private Exception ex;
    private JButton jButton1;

    private JButton jButtonClose;
    private JPanel showPanel;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JLabel jintro;
    private JEditorPane jtx;

    public static void showException(Component parent, Exception ex) {
        ProgressUtil.stop();
        if (parent == null) {
            // With no parent given, the dialog is centred on whichever window ActiveWindowTracker
            // reports as active.
            parent = ActiveWindowTracker.findActiveWindow();
        }

        if (ex instanceof SmartException) {
            SmartException se = (SmartException) ex;
            log.error("", ex);
            String messageText = getMessageText(ex);
            // The <html> wrapper makes JOptionPane render the text as HTML. A null message becomes
            // the literal text "null" inside the tags.
            String t = "<html>" + messageText + "</html>";
            JOptionPane.showMessageDialog(parent, t,
                    ARes.getApplicationName(), se.type);

        } else {
            Exception se = ex;
            log.error("", ex);
            String messageText = getMessageText(ex);
            String t = "<html>" + messageText + "</html>";
            JOptionPane.showMessageDialog(parent, t,
                    ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);

        }
    }

    public static void showException(Exception ex) {
        showException(null, ex);
    }



    public JException(Frame frame, Exception ex) {
        super(frame);
        setModal(true);
        this.ex = ex;
        ProgressUtil.stop();
        
    }

    public JException(Exception ex) {
        setModal(true);
        this.ex = ex;
        ProgressUtil.stop();
    }

    public JException(Dialog owner, Exception ex) {
        super(owner);
        setModal(true);
        this.ex = ex;
        ProgressUtil.stop();
    }

    /**
     * Builds the content panel of the dialog.
     */
    protected void makeShowPanel() {
        // This creates every widget that showException configures, so showException must call it
        // before touching jintro, jtx or the buttons, which stay null until then.
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();

        JPanel jPanelButton = new JPanel();
        jButton1 = new JButton();
        jButton1.setText("More...");
        jintro = new JLabel();
        jScrollPane1 = new JScrollPane();
        jtx = new JEditorPane();
        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        jButtonClose = new JButton();
        jButtonClose.setText("Close");
        jPanelButton.add(jButton1);
        jPanelButton.add(jButtonClose);

        jPanel1.add(jPanelButton);

        jPanel2.setLayout(new BorderLayout());

        jintro.setText("jLabel1");
        jintro.setMaximumSize(new Dimension(34, 50));
        jPanel2.add(jintro, BorderLayout.NORTH);

        // The read-only pane takes the button background so the message looks like part of the
        // dialog rather than an input field.
        jtx.setBackground(UIManager.getDefaults().getColor("Button.background"));
        jtx.setEditable(false);
        jtx.setContentType("text/html");
        jScrollPane1.setViewportView(jtx);

        jPanel2.add(jScrollPane1, BorderLayout.CENTER);

        showPanel = new JPanel(new BorderLayout());
        showPanel.add(jPanel1, BorderLayout.SOUTH);
        showPanel.add(jPanel2, BorderLayout.CENTER);
    }

    private static String getMessageText(Exception ex) {
        String messageText = "";
        // When there is a cause, the outer message is dropped and no ';' cut is made. For example,
        // a cause "file missing; code 2" is shown whole.
        if (ex.getCause() != null) {
            messageText = getInitialCause(ex.getCause());
        } else {
            messageText = ex.getMessage();

            /* keep only the text before the first ';' */
            if (messageText != null) {
                int p = messageText.indexOf(";");
                // Requiring p > 0 means a message that begins with ';' is kept whole, while "bad
                // value; see log" becomes "bad value".
                if (p > 0) {
                    messageText = messageText.substring(0, p);
                }
            }
        }
        return messageText;
    }

    /**
     * <p/>
     * Caa un'exception e la fa vedere
     *
     */
    public void showException() {
        log.error("", ex);
        ex.printStackTrace();
        String messageText = getMessageText(ex);
        setTitle(" " + ARes.getApplicationName() + ": " + LRes.getString("ERROR_LABEL"));
        makeShowPanel();
        jintro.setText(ARes.getApplicationName() + ": Exception:");
        jintro.setFont(new Font("Helvetica", 2, 12));
        jtx.setFont(new Font("Helvetica", 0, 14));
        // Class.toString gives "class " plus the full class name, shown above the message in red.
        String t = "<html>" + ex.getClass().toString() + "<br>" + "<FONT COLOR='#CC0000'>" + messageText + "</FONT>" + "</html>";

        jtx.setText(t);

        jButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                visualizzaDettagli();
            }
        });
        jButtonClose.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Close ends the JVM with status 1 only when the dialog's close operation is
                // EXIT_ON_CLOSE; otherwise it disposes the dialog.
                int exit = getDefaultCloseOperation();
                if (exit == EXIT_ON_CLOSE) {
                    System.exit(1);
                } else {
                    dispose();
                }
            }
        });
        getContentPane().add(showPanel, BorderLayout.CENTER);
        pack();
        // Fixes the size at 400x400 after pack, overriding the packed size.
        setSize(400, 400);

        JUtil.locateOnScreenCenter(this);
        // The dialog is modal, so this call blocks until it is closed.
        setVisible(true);
    }

    public static String getInitialCause(Throwable t) {
        // Recurses once per nesting level and returns the innermost message, which may be null.
        if (t.getCause() == null) {
            return t.getMessage();
        }
        return getInitialCause(t.getCause());
    }

    /**
     * <p/>
     * Visualizza la pila completa dell'errore
     */
    protected void visualizzaDettagli() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);

        // Writes the full trace, with causes, into the StringWriter, which then becomes the
        // text-area content.
        ex.printStackTrace(pw);

        JTextArea ta = new JTextArea(sw.getBuffer().toString());
        ta.setText(sw.getBuffer().toString());
        ta.setEditable(false);
        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(ta);
        // Gives the trace a scrollable 600x400 area inside the message dialog.
        jScrollPane1.setPreferredSize(new Dimension(600, 400));

        JOptionPane.showMessageDialog(this, jScrollPane1, "Excpetion",
                JOptionPane.ERROR_MESSAGE);

    }

    public static void main(String[] args) throws Exception {
        UIManager.setLookAndFeel("com.jgoodies.plaf.plastic.PlasticXPLookAndFeel");
        (new JException(new SmartException("test!test!test!test!")))
                .showException();
    }
}
