/*
 * Writes an uncompressed 8-bit BMP in one pass: a 14-byte file header, a 40-byte info header, a
 * 256-entry grey palette and then the pixel rows, all little-endian through writeInt and
 * writeShort.
 */
package com.belnozo.utilities;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes 8-bit greyscale BMP files.
 */
public class BMPFile
{
	/**
	 * Writes the pixels (one byte each, rows already bottom-up) with a 256-grey palette; rows
	 * are padded to 4 bytes.
	 */
	public void saveBitmap(String path, byte[] pixels, int width, int height) throws IOException
	{
		// Rounds up to a multiple of 4: a width of 10 gives 12, so 2 padding bytes follow each
		// row.
		int rowSize = (width + 3) & ~3;
		// 1078 bytes of headers and palette come before the pixels.
		int dataOffset = 14 + 40 + 256 * 4;
		int fileSize = dataOffset + rowSize * height;
		OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
		try {
			out.write('B');
			out.write('M');
			writeInt(out, fileSize);
			writeInt(out, 0);
			writeInt(out, dataOffset);
			writeInt(out, 40);
			writeInt(out, width);
			writeInt(out, height);
			writeShort(out, 1);
			writeShort(out, 8);
			writeInt(out, 0);
			writeInt(out, rowSize * height);
			// 2835 pixels per metre is about 72 dpi.
			writeInt(out, 2835);
			writeInt(out, 2835);
			writeInt(out, 256);
			writeInt(out, 0);
			for (int i = 0; i < 256; i++) {
				out.write(i);
				out.write(i);
				out.write(i);
				out.write(0);
			}
			byte[] pad = new byte[rowSize - width];
			for (int y = 0; y < height; y++) {
				// pixels must hold at least width * height bytes with row y starting at y * width,
				// or write throws IndexOutOfBoundsException.
				out.write(pixels, y * width, width);
				out.write(pad);
			}
		} finally {
			out.close();
		}
	}

	private static void writeInt(OutputStream out, int v) throws IOException
	{
		// OutputStream.write keeps only the low 8 bits, so each shift emits the next byte, lowest
		// first.
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	private static void writeShort(OutputStream out, int v) throws IOException
	{
		out.write(v);
		out.write(v >> 8);
	}
}
