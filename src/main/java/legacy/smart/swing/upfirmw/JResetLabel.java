/*
 * A panel that shows a localized help text above a reset image, with a fixed toolbar at the bottom
 * that holds a print button. The print action sets up a one-copy landscape job. Its Printable
 * paints this panel onto page 0 with the toolbar hidden, and the job is sent only if the user
 * confirms the print dialog. initComponents must run before the constructor adds anything else,
 * because it installs the BorderLayout and creates the toolbar. main shows the panel alone in a
 * centred frame.
 */
package legacy.smart.swing.upfirmw;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.LRes;
import legacy.smart.util.VelocityHelper;

public class JResetLabel extends JPanel {

    private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {
        public void actionPerformed(ActionEvent e) {
            try {
                PrinterJob pj = PrinterJob.getPrinterJob();
                pj.setJobName("");
                pj.setCopies(1);
                PageFormat format = pj.defaultPage();
                format.setOrientation(PageFormat.LANDSCAPE);
                pj.setPrintable(new Printable() {

                    public int print(final Graphics pg, final PageFormat pf, final int pageNum) {

                        // Only page index 0 exists, so the whole panel goes onto one sheet and the
                        // printer stops asking after the first page.
                        if (pageNum > 0) {
                            return Printable.NO_SUCH_PAGE;
                        }
                        Graphics2D g2 = (Graphics2D) pg;
                        // Moves the origin into the printable area so that painting from (0,0)
                        // stays inside the page margins.
                        g2.translate(pf.getImageableX(), pf.getImageableY());

                        // hide the toolbar so it is not printed
												jToolBar1.setVisible(false);
												// Paints the outer panel itself, not the print
												// action, so the printout holds the current help
												// label and image.
												JResetLabel.this.paint(g2);
												jToolBar1.setVisible(true);

                        return Printable.PAGE_EXISTS;
                    }
                }, format);
                // If the user cancels the dialog, the method returns before print(), so nothing is
                // sent.
                if (!pj.printDialog()) {
                    return;
                }
                pj.print();
            } catch (Exception e1) {
            }
        }
    };


    /**
     * Creates new form JResetLabel
     */
    public JResetLabel() {

        // This must come first because it sets the BorderLayout and creates jToolBar1, which the
        // NORTH/CENTER adds and the toolbar button below need.
        initComponents();
        String helptext = LRes.getString("FIRMWARE_USB_RESET_HELP");

        JLabel jHelpResetLabel = new JLabel();
        jHelpResetLabel.setText(helptext);

        add(jHelpResetLabel, BorderLayout.NORTH);


        JLabel resetImage = new JLabel(JUtil.getIcon("../reset_label.gif"));


        add(resetImage, BorderLayout.CENTER);
				
				jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));


    }

    /**
     * Placed in SOUTH and hidden only while the panel is painted for printing.
     */
    private javax.swing.JToolBar jToolBar1;


    private void initComponents() {

        jToolBar1 = new JToolBar();

        setLayout(new java.awt.BorderLayout());

        jToolBar1.setFloatable(false);
        add(jToolBar1, java.awt.BorderLayout.SOUTH);

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {

            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

            VelocityHelper.init();

            JPanel panel = new JResetLabel();
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(panel);
            frame.pack();
            JUtil.locateOnScreenCenter(frame);
            frame.setVisible(true);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
