/*
 * Stand-in for the DataMatrix class of a commercial barcode library (not available from a
 * registry). Encodes ECC 200 Data Matrix with okapibarcode and writes the symbol as an image file.
 */
package com.barcodelib.barcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import uk.org.okapibarcode.output.Java2DRenderer;

public class DataMatrix {

	/**
	 * Data mode 1 asks for ASCII encodation. okapibarcode picks the encodation itself; every
	 * encodation reads back as the same data, so the mode is only kept.
	 */
	private int dataMode = 0;
	private boolean processTilde = false;
	private int moduleSize = 1;
	private String data = "";

	public void setDataMode(int dataMode) {
		this.dataMode = dataMode;
	}

	/**
	 * With tilde processing on, "~rp" at the start of the data makes a reader programming symbol
	 * and "~~" stands for one tilde.
	 */
	public void setProcessTilde(boolean processTilde) {
		this.processTilde = processTilde;
	}

	/**
	 * Module size in pixels; less than 1 is taken as 1.
	 */
	public void setModuleSize(int moduleSize) {
		this.moduleSize = Math.max(1, moduleSize);
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Writes the symbol black on white to the file, in the image format named by its extension
	 * (gif when it has none).
	 */
	public void renderBarcode(String path) throws IOException {
		uk.org.okapibarcode.backend.DataMatrix symbol = new uk.org.okapibarcode.backend.DataMatrix();
		String content = data;
		if (processTilde) {
			if (content.startsWith("~rp")) {
				symbol.setReaderInit(true);
				content = content.substring(3);
			}
			content = content.replace("~~", "~");
		}
		symbol.setModuleWidth(moduleSize);
		// Data Matrix wants a quiet zone of one module; two leave room for printing.
		symbol.setQuietZoneHorizontal(2 * moduleSize);
		symbol.setQuietZoneVertical(2 * moduleSize);
		symbol.setContent(content);

		BufferedImage image = new BufferedImage(symbol.getWidth(), symbol.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		new Java2DRenderer(g, 1, uk.org.okapibarcode.graphics.Color.WHITE, uk.org.okapibarcode.graphics.Color.BLACK).render(symbol);
		g.dispose();

		String name = new File(path).getName();
		String format = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "gif";
		if (!ImageIO.write(image, format, new File(path)))
			throw new IOException("no image writer for " + format);
	}
}
