/*
 * Stand-in for the JBarcodeBean of the jbarcodebean library (not available from a registry).
 * Holds a code and its look (narrowest bar width, bar height, text shown or not), hands the
 * encoding on to okapibarcode and writes the symbol as a GIF image.
 */
package jbarcodebean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

public class JBarcodeBean {

	private Code128 codeType = new Code128();
	private String code = "";
	private int narrowestBarWidth = 1;
	private int barcodeHeight = 40;
	private boolean showText = true;
	/** Size set from outside; null while the bean has its own size. */
	private Dimension size = null;

	public JBarcodeBean() {
	}

	public JBarcodeBean(String code, Code128 codeType) {
		this.code = code;
		this.codeType = codeType;
	}

	public void setCodeType(Code128 codeType) {
		this.codeType = codeType;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The code as set, control characters included.
	 */
	public String getCode() {
		return code;
	}

	public void setNarrowestBarWidth(int narrowestBarWidth) {
		this.narrowestBarWidth = Math.max(1, narrowestBarWidth);
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	public void setBarcodeHeight(int barcodeHeight) {
		this.barcodeHeight = barcodeHeight;
	}

	/**
	 * The size set with setSize, else the size the symbol needs.
	 */
	public Dimension getSize() {
		if (size != null)
			return new Dimension(size);
		// With no size set, this stub returns the size the symbol needs, unlike the Swing
		// component, whose size stays zero until it is set or laid out.
		Symbol symbol = symbol();
		return new Dimension(symbol.getWidth(), symbol.getHeight());
	}

	public void setSize(int width, int height) {
		size = new Dimension(width, height);
	}

	/**
	 * Writes the symbol as a GIF, black on white. The image always has the size the symbol needs:
	 * a smaller set size would cut bars off and make the code unreadable.
	 */
	public void gifEncode(OutputStream out) throws IOException {
		Symbol symbol = symbol();
		BufferedImage image = new BufferedImage(symbol.getWidth(), symbol.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		new Java2DRenderer(g, 1, uk.org.okapibarcode.graphics.Color.WHITE, uk.org.okapibarcode.graphics.Color.BLACK).render(symbol);
		g.dispose();
		if (!ImageIO.write(image, "gif", out))
			throw new IOException("no GIF writer");
	}

	private Symbol symbol() {
		Symbol symbol = codeType.newSymbol();
		symbol.setModuleWidth(narrowestBarWidth);
		symbol.setBarHeight(barcodeHeight);
		// Code 128 wants a quiet zone of ten modules on each side.
		symbol.setQuietZoneHorizontal(10 * narrowestBarWidth);
		if (!showText)
			symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
		// Set last: the symbol is encoded and laid out when its content is set.
		symbol.setContent(codeType.content(code));
		return symbol;
	}
}
