/*
 * Renders list entries as their toString text, cut to maxLength characters.
 */
package legacy.smart.swing.component;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer that cuts texts longer than a given number of characters and ends them with
 * "..."; the full text is the tooltip.
 */
public class ShortComboRender extends DefaultListCellRenderer {

	private final int maxLength;

	public ShortComboRender(int maxLength) {
		this.maxLength = maxLength;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The superclass call sets colours, font and the full text. setText below replaces only
		// the visible text.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		String text = value == null ? "" : value.toString();
		// With maxLength 10, "Temperature sensor" shows as "Temperatur...". Short texts clear the
		// tooltip, because this one component is reused for every cell.
		if (text.length() > maxLength) {
			setText(text.substring(0, maxLength) + "...");
			setToolTipText(text);
		} else {
			setToolTipText(null);
		}
		return this;
	}
}
