/*
 * Stand-in for the Code 128 type of the jbarcodebean library (not available from a registry).
 * Selects Code 128 for a JBarcodeBean; the encoding is done by okapibarcode.
 */
package jbarcodebean;

public class Code128 {

	uk.org.okapibarcode.backend.Code128 newSymbol() {
		return new uk.org.okapibarcode.backend.Code128();
	}

	/**
	 * The code in okapibarcode's notation: the character U+0082 stands for FNC3.
	 */
	String content(String code) {
		return code.replace("\u0082", "\\<FNC3>");
	}
}
