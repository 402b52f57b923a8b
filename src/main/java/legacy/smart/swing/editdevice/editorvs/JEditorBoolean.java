/*
 * Checkbox editor that keeps a SimpleParameter's actual value and its own selected state in step,
 * with "1" meaning checked and "0" unchecked; the value flows both ways through listeners that
 * setParam registers.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorBoolean extends JCheckBox implements EditorInterface{

	SimpleParameter param;

	public JEditorBoolean(SimpleParameter _param) {
		this();
		setParam(_param);
	}

	public JEditorBoolean() {
		// With no parameter set, getParam returns null.
		setBorderPainted(true);
	}

	/**
	 * ritorna il parametro legato a questa checkbox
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
		param = _param;

		// The first sync runs before the item listener is added, so showing the initial value does
		// not write it back to the parameter.
		updateEditorValue();
		ParamEditorFactory.setCommonAction(param, this);
		// Each setParam call adds another pair of listeners; the parameter listener keeps this
		// checkbox tracking later value changes.
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateEditorValue();
			}
		});
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				updateParamValue();
			}
		});
	}
	/**
	 * aggiorna il valore dell'editor
	 */
	private void updateEditorValue() {
		// Only the exact string "1" checks the box, so any other value unchecks it; the actual
		// value must not be null.
		boolean t = param.getActualValue().equals("1"); //$NON-NLS-1$
		setSelected(t);
	}
	/**
	 * aggiorna il parametro con il valore dell'editor legato
	 */
	private void updateParamValue() {

		// If setting the value fails, the stack trace is printed and the parameter keeps its old
		// value.
		try {
			String value = isSelected() ? "1":"0";
			param.setActualValue(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


}
