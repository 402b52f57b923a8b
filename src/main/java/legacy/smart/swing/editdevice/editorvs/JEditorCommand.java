/*
 * Combo box editor for a ParameterCommand, listing its ViewValue entries. It writes the chosen
 * entry's value into the parameter and reselects when the parameter's actual value changes. It
 * passes outside mouse listeners only to its button children.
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
import legacy.smart.hhr.configuration.parametertype.ParameterCommand;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorCommand extends JComboBox implements EditorInterface{

	/**
	 * Without an explicit constructor this stays null until setParam is called.
	 */
	ParameterCommand param;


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
    public void setParam(SimpleParameter _param) {
		// The cast throws unless the parameter is a ParameterCommand.
		this.param = (ParameterCommand )_param;
		
		
		@SuppressWarnings("unchecked")
		Vector v = new Vector (param.getListForView());
		DefaultComboBoxModel cbm = new DefaultComboBoxModel<>(v );
		setModel( cbm );
		
		// The initial selection runs before the action listener below is added, so it is not
		// written back.
		updateEditorValue();
		ParamEditorFactory.setCommonAction(param, this);
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateEditorValue();
			}
		});
		
		// Added last, so each setParam call adds another listener.
		addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updateParamValue();
			}
		});
	}
	/**
	 * aggiorna il valore dell'editor
	 */
	private void updateEditorValue() {
		this.setSelectedItem( param.getActualViewValue() );
	}
	/**
	 * aggiorna il parametro con il valore dell'editor legato
	 */
	private void updateParamValue() {
		try {
			// A null or non-ViewValue selection makes this throw; the trace is printed and the
			// parameter keeps its value.
			Object sel = getSelectedItem();
			ViewValue vv = (ViewValue) sel;
			param.setActualValue( vv.getValue() );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void addMouseListener(MouseListener mouseListener) {
		// The combo itself gets no listener, only its AbstractButton children.
		for (int i = 0; i < getComponentCount(); i++) {
			Component component = getComponent(i);
			if (component instanceof AbstractButton )
				component.addMouseListener(mouseListener);
		}
	}
}
