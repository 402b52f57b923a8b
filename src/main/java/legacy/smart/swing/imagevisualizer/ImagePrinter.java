/*
 * Prints a JAI image. loadAndPrint converts it to a BufferedImage kept for the print callback,
 * shows the print dialog and runs the job, and print then draws that image on page 0 only.
 */
package legacy.smart.swing.imagevisualizer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.media.jai.RenderedOp;

import legacy.smart.swing.util.JException;

/**
 * Prints one image on one page, shrunk to the printable area when it is larger, after the user
 * confirms the print dialog.
 */
public class ImagePrinter implements Printable {
	private BufferedImage image;

	public void loadAndPrint(RenderedOp _image) {
		image = _image.getAsBufferedImage();
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		try {
			// printDialog returns false when the user cancels, and then nothing is printed;
			// printer errors are shown to the user.
			if (job.printDialog()) {
				job.print();
			}
		} catch (PrinterException ex) {
			JException.showException(ex);
		}
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		if (pageIndex > 0) return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		// Example: a 936 by 500 image on a 468 by 648 printable area gives min(1, 0.5, 1.296) =
		// 0.5; a smaller image is never enlarged.
		double scale = Math.min(1, Math.min(pf.getImageableWidth() / image.getWidth(),
				pf.getImageableHeight() / image.getHeight()));
		g2.scale(scale, scale);
		g2.drawImage(image, 0, 0, null);
		return PAGE_EXISTS;
	}
}
