/*
 * Builds a read-only dialog that lists the parameters of two configurations side by side. The
 * constructor first adds three columns to the table model, then fills it through compare, and only
 * then wraps the model in a table and lays it out. compare turns each configuration into a
 * name-keyed map with byName and adds one row per distinct name through addRow. Column 0 holds a
 * ParameterCompare object, and the table's renderer receives that object. The Close button
 * disposes the dialog.
 */
package legacy.smart.swing.xmlcompare;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.util.LRes;

/**
 * Dialog with a table that compares the parameter values of two configurations, one row per
 * parameter: column 0 holds its ParameterCompare, columns 1 and 2 the value in each configuration
 * (empty where the parameter is missing). Parameters are matched by name.
 */
public class JXMLCompare extends JDialog
{
	/**
	 * Every cell refuses editing, so the table only displays values and never writes back into
	 * either configuration.
	 */
	private DefaultTableModel tableModel = new DefaultTableModel()
	{
		public boolean isCellEditable( int row, int column )
		{
			return false;
		}
	};

	public JXMLCompare( Frame owner, boolean modal, Configuration conf1, Configuration conf2 )
	{
		super( owner, modal );
		setTitle( " " + LRes.getString( "COMPARE_CONF.LABEL" ) );

		tableModel.addColumn( LRes.getString( "PARAMETER_NAME_LABEL" ) );
		// Each configuration's column header is its model and software release joined by a space.
		tableModel.addColumn( conf1.model + " " + conf1.releaseSW );
		tableModel.addColumn( conf2.model + " " + conf2.releaseSW );
		// Rows must exist before the table is built so the table's first layout already has them;
		// later addRow calls would still update it through model events.
		compare( conf1, conf2 );

		JTable table = new JTable( tableModel );
		// DefaultTableModel reports Object as every column's class, so this renderer draws every
		// cell, including the ParameterCompare in column 0.
		table.setDefaultRenderer( Object.class, new JCompareTableCellRenderer() );
		JScrollPane scrollPane = new JScrollPane( table );
		scrollPane.setPreferredSize( new Dimension( 800, 500 ) );
		getContentPane().add( scrollPane, BorderLayout.CENTER );

		JButton jbClose = new JButton( LRes.getString( "CLOSE_LABEL" ) );
		jbClose.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				dispose();
			}
		} );
		JPanel buttons = new JPanel();
		buttons.add( jbClose );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		// pack sizes the dialog from the scroll pane's 800x500 preferred size plus the button row.
		pack();
	}

	/**
	 * Rows of conf1's parameters come first, in its order, then those found only in conf2.
	 */
	private void compare( Configuration conf1, Configuration conf2 )
	{
		// Example: conf1 holds A,B and conf2 holds B,C; the first loop adds A (UNIQUE) and B (SAME
		// or DIFFERENT), then the second loop adds only C.
		Map<String, Parameter> params1 = byName( conf1 );
		Map<String, Parameter> params2 = byName( conf2 );

		for( Parameter p1 : params1.values() )
		{
			Parameter p2 = params2.get( p1.getName() );
			if( p2 == null )
				addRow( new ParameterCompare( p1, ParameterCompare.UNIQUE ), p1, null );
			else
			{
				// Values are compared as their String.valueOf text, so two null actual values
				// count as SAME; the table shows getActualViewValue, which may look different from
				// what was compared.
				boolean same = String.valueOf( p1.getActualValue() ).equals( String.valueOf( p2.getActualValue() ) );
				addRow( new ParameterCompare( p1, same ? ParameterCompare.SAME : ParameterCompare.DIFFERENT ), p1, p2 );
			}
		}
		// Names already in conf1 were handled by the first loop, so this loop adds only the names
		// found in conf2 alone.
		for( Parameter p2 : params2.values() )
		{
			if( !params1.containsKey( p2.getName() ) )
				addRow( new ParameterCompare( p2, ParameterCompare.UNIQUE ), null, p2 );
		}
	}

	/**
	 * The configuration's parameters down to single values, each name once.
	 */
	private Map<String, Parameter> byName( Configuration conf )
	{
		// LinkedHashMap keeps the configuration's parameter order, which becomes the row order.
		Map<String, Parameter> map = new LinkedHashMap<String, Parameter>();
		for( Iterator it = conf.getAllParameters().iterator(); it.hasNext(); )
		{
			Parameter p = (Parameter) it.next();
			// When a name repeats, the first parameter with that name is kept and later ones are
			// ignored, so each name yields exactly one row.
			if( !map.containsKey( p.getName() ) )
				map.put( p.getName(), p );
		}
		return map;
	}

	private void addRow( ParameterCompare pc, Parameter p1, Parameter p2 )
	{
		Vector row = new Vector();
		row.add( pc );
		// A side without the parameter shows an empty string rather than a null cell.
		row.add( p1 == null ? "" : String.valueOf( p1.getActualViewValue() ) );
		row.add( p2 == null ? "" : String.valueOf( p2.getActualViewValue() ) );
		tableModel.addRow( row );
	}
}
