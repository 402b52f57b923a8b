/*
 * Draws each cell of a comparison table from the ParameterCompare held in column 0 of its row.
 * Status 0 keeps the table's normal colours, status 1 uses red and any other status green: as the
 * text colour on unselected rows and as a line border on selected ones. Rows whose parameter is in
 * its enabled state are drawn bold. Cells after the first get a tooltip prefixed with the row
 * name.
 */
package legacy.smart.swing.xmlcompare;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class JCompareTableCellRenderer extends DefaultTableCellRenderer
{
	public static final Color diffColor = Color.red;
	public static final Color uniqueColor = new Color( 0, 153, 51 );

	/**
	 * Empty so that the property changes made while painting each cell trigger no layout or change
	 * notifications.
	 */
	@Override
	public void validate(){}

	@Override
	public void revalidate(){}

	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue){}

	@Override
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue){}

	@Override
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex )
	{
		JLabel c = (JLabel) super.getTableCellRendererComponent( table, value, isSelected, hasFocus, rowIndex, vColIndex );

		// Column 0 must hold a ParameterCompare or null; any other value ends in a
		// ClassCastException.
		ParameterCompare pc = (ParameterCompare) table.getValueAt( rowIndex, 0 );

		if( null == pc )
			return c;

		String text = getText();
		String toolTip = text;

		if( null != pc.getParameter() )
		{
			if( pc.getParameter().isEnableState() )
				c.setFont( c.getFont().deriveFont( Font.BOLD ) );

			if( vColIndex > 0 )
				toolTip = pc.getName() + ": " + text;
		}

		int status = pc.getStatus();

		// non-zero status: 1 marks a difference, anything else a unique entry
		if( 0 != status )
		{
			if( isSelected )
			{
				if( 1 == status )
					setBorder( BorderFactory.createLineBorder( diffColor ) );
				else
					setBorder( BorderFactory.createLineBorder( uniqueColor ) );
			}
			else
			{
				if( 1 == status )
					setForeground( diffColor );
				else
					setForeground( uniqueColor );
			}
		}
		else if( isSelected )
		{
			setForeground( table.getSelectionForeground() );
			super.setBackground( table.getSelectionBackground() );
		}
		else
		{
			// Reset on every call because DefaultTableCellRenderer keeps the colour given to
			// setForeground as its unselected colour, so a red or green set for an earlier row
			// would otherwise carry over to later cells.
			setForeground( table.getForeground() );
			setBackground( table.getBackground() );
		}

		c.setText( text );
		c.setToolTipText( toolTip );

		return c;
	}
}
