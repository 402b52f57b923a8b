/*
 * Caps the total text length at maxCharacters by trimming each insert; removals are not affected.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Styled document that holds at most a given number of characters: an insert is cut to what still
 * fits, with a beep when something is dropped.
 */
public class LimitedStyledDocument extends DefaultStyledDocument {

	private final int maxCharacters;

	public LimitedStyledDocument(int maxCharacters) {
		this.maxCharacters = maxCharacters;
	}

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		// Example: with a limit of 10 and 8 characters present, room is 2, so pasting "abcde"
		// beeps and inserts "ab"; a room below 0 counts as 0 and nothing is inserted.
		int room = maxCharacters - getLength();
		if (str.length() > room) {
			Toolkit.getDefaultToolkit().beep();
			str = str.substring(0, Math.max(room, 0));
		}
		if (str.length() > 0) {
			super.insertString(offs, str, a);
		}
	}
}
