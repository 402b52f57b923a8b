/*
 * Works on the document's line elements: it finds the line holding the selection start, reads the
 * text from the line start up to that point, and replaces the selection with a newline plus the
 * run of spaces and tabs found there.
 */
package legacy.smart.swing.util;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enter key action: breaks the line and starts the new one with the leading blanks (spaces and
 * tabs) of the line the caret was on.
 */
public class AutoIndentAction extends TextAction {

	static Logger log = LogManager.getLogger(AutoIndentAction.class.getName());

	public AutoIndentAction() {
		super("AutoIndent");
	}

	public void actionPerformed(ActionEvent e) {
		JTextComponent comp = getTextComponent(e);
		if (comp == null) {
			return;
		}
		// A read-only or disabled component gets the look and feel's error feedback instead of any
		// text.
		if (!comp.isEditable() || !comp.isEnabled()) {
			UIManager.getLookAndFeel().provideErrorFeedback(comp);
			return;
		}
		try {
			Document doc = comp.getDocument();
			int caret = comp.getSelectionStart();
			Element root = doc.getDefaultRootElement();
			int lineStart = root.getElement(root.getElementIndex(caret)).getStartOffset();
			// Only the text before the caret is read, so with the caret inside the indentation,
			// just the blanks before it are copied.
			String line = doc.getText(lineStart, caret - lineStart);
			int i = 0;
			while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
				i++;
			}
			// Example: on a line of a tab, two spaces and foo, with the caret at the end, this
			// inserts a newline, a tab and two spaces; a selection is replaced.
			comp.replaceSelection("\n" + line.substring(0, i));
		} catch (BadLocationException ex) {
			log.error("", ex);
		}
	}
}
