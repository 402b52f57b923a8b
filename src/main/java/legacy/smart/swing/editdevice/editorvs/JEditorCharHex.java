/*
 * Combo box editor for a ParameterCharHex whose items are the parameter's ViewValue entries.
 * Choosing an item writes that entry's value into the parameter, and changes to the parameter's
 * actual value select the matching entry. It forwards outside mouse listeners to its button
 * children instead of to the combo itself.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterCharHex;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorCharHex extends JComboBox implements EditorInterface{

	ParameterCharHex param;

	public JEditorCharHex(SimpleParameter _param) {
		this();
		setParam(_param);
	}
	
	/**
	 * The action listener exists from construction, before any model or parameter is set, so
	 * actions during setParam already reach updateParamValue.
	 */
	public JEditorCharHex() {
		addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updateParamValue();
			}
		});
	}


	/**
	 * ritorna il parametro legato a questa jComboBox
	 * @return
	 */
	@Override
    public SimpleParameter getParam() {
		return param;
	}
	/**
	 * setta il parametro dell'editor
	 * @param _param
	 */
	@Override
    public void setParam(final SimpleParameter _param) {
		// The cast throws if the parameter is not a ParameterCharHex.
		this.param = (ParameterCharHex) _param;
		
		
		@SuppressWarnings("unchecked")
		Vector v = new Vector (param.getListForView());
		DefaultComboBoxModel cbm = new DefaultComboBoxModel<>(v );
		setModel( cbm );
		
		updateEditorValue();
		ParamEditorFactory.setCommonAction(param, this);
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateEditorValue();
			}
		});
		// A second route to updateParamValue, run by "value" property changes on this combo.
		addPropertyChangeListener( "value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateParamValue();
			}
		});

	}
	/**
	 * aggiorna il valore dell'editor
	 */
	private void updateEditorValue() {
		// The item is chosen by the view value the parameter reports, so it must match one of the
		// model entries to become selected.
		this.setSelectedItem( param.getActualViewValue() );
	}
	/**
	 * aggiorna il parametro con il valore dell'editor legato
	 */
	private void updateParamValue() {
		// A null or non-ViewValue selection throws here; the trace is printed and the parameter is
		// left unchanged.
		try {
			final ViewValue vv = (ViewValue) getSelectedItem();
			param.setActualValue( vv.getValue() );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void addMouseListener(MouseListener mouseListener) {
		// Only children that are AbstractButton get the listener, and the combo itself is never
		// registered.
		for (int i = 0; i < getComponentCount(); i++) {
			Component component = getComponent(i);
			if (component instanceof AbstractButton )
				component.addMouseListener(mouseListener);
		}
	}


}
