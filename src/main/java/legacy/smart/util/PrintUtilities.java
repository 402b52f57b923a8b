/*
 * Prints a component on one page. The system print dialog lets the user pick a printer, and the
 * component is scaled down to the page's printable area if needed.
 */
package legacy.smart.util;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a Swing component.
 */
public class PrintUtilities
{
	/**
	 * Asks for a printer and prints the component on one page, shrunk to fit.
	 */
	public static void printComponent(final Component c)
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new Printable() {
			public int print(java.awt.Graphics g, PageFormat pf, int page)
			{
				// Only page 0 exists, so a large component is shrunk rather than split across
				// pages.
				if (page > 0)
					return NO_SUCH_PAGE;
				Graphics2D g2 = (Graphics2D) g;
				g2.translate(pf.getImageableX(), pf.getImageableY());
				// The smaller ratio fits both sides, and the value is capped at 1.0 so nothing is
				// enlarged; a 1000-pixel-wide component on a 500-wide area prints at 0.5.
				double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / c.getWidth(), pf.getImageableHeight() / c.getHeight()));
				g2.scale(scale, scale);
				c.printAll(g2);
				return PAGE_EXISTS;
			}
		});
		// If the user cancels the dialog, nothing is printed; a print failure is only written to
		// stderr.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				e.printStackTrace();
			}
		}
	}
}
