/*
 * Builds a form that edits one ParameterADVMuseo. Construction only stores the parameter; the
 * caller may pass extra rows through addOtherParam and must then call buildPanel, which builds the
 * form through getEditor and collects the editors. The form holds code properties, any extra rows,
 * a block of rows per property field, optional filled add fields, a sort editor and a standard
 * checkbox. Focus and mouse-enter listeners on each editor and label copy that sub-parameter's
 * context into the parent parameter, and addMouseListener forwards outside listeners to those
 * editors and labels.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterFPMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterStringFilledHexRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.editdevice.SpecialEditor;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class JEditorADVMuseo extends JPanel implements EditorInterface, SpecialEditor {

	/**
	 * Parent parameter, read by the context listeners when an event fires, so setParam changes
	 * where they write.
	 */
	ParameterADVMuseo param;
	
	public JComponent codeTypeE;
	public JComponent codeLenthE;
	public JComponent firstPosE;
	public JComponent matchCharE;
	public JComponent standardE;
	public JComponent sortE;
	/**
	 * One editor per add field, in row order, filled by getEditor.
	 */
	public List fieldsAddE = new ArrayList();
	/**
	 * Five editors per property field, in the order type, length, char, include and terminator;
	 * field i uses indices 5i to 5i+4.
	 */
	public List fieldsPropE = new ArrayList();
	/**
	 * Editors that receive outside mouse listeners; empty until buildPanel runs.
	 */
	private List editorList = new ArrayList();
	/**
	 * Labels made by getLabel, so outside listeners reach labels too.
	 */
	private List labelList = new ArrayList();
	private SimpleParameter charRepl1;
	/**
	 * Extra rows, null until addOtherParam is called; getEditor reads it only while the panel is
	 * built.
	 */
	private List<OtherParmaAdv> listOtheParam;

	/**
	 * Builds nothing yet, so the panel stays empty until buildPanel is called.
	 */
	public JEditorADVMuseo(ParameterADVMuseo _param) {
		super(new BorderLayout());
		param = _param;
	}

	@Override
	public void buildPanel() {
		// Calling buildPanel a second time would add another form and append every editor to the
		// lists again.
		add(getEditor(), BorderLayout.CENTER);
		editorList.add(codeTypeE);
		editorList.add(codeLenthE);
		editorList.add(firstPosE);
		editorList.add(matchCharE);
		editorList.add(standardE);
		editorList.add(sortE);
		editorList.addAll(fieldsAddE);
		editorList.addAll(fieldsPropE);
		//cycle to manage label and mouseListener
		for (Iterator it = editorList.iterator(); it.hasNext();) {
			// Elements whose cast or getParam throws are skipped without a message.
			try {
				final EditorInterface component = (EditorInterface) it.next();
				Parameter p = component.getParam();
				manageLabelTip(p, (JComponent) component);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void addOtherParam(List<OtherParmaAdv> list) {
		// Stores the list reference only; it must be called before buildPanel to show up in the
		// form.
		this.listOtheParam=list ;
	}
	//add focusAdapter and mouse listener that set the context to manage tips

	private void manageLabelTip(final Parameter p, final JComponent component) {
		// Focus and hover both set the parent's context from the fixed sub-parameter p.
		component.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				String context = p.getContext();
				param.setContext(context);
			}
		});

		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				String context = p.getContext();
				param.setContext(context);
			}
		});
	}

	@Override
	public void addMouseListener(MouseListener mouseListener) {
		// Forwards to editors and labels only; before buildPanel there are none.
		for (Iterator it = editorList.iterator(); it.hasNext();) {
			JComponent component = (JComponent) it.next();
			component.addMouseListener(mouseListener);
		}
		for (Iterator it = labelList.iterator(); it.hasNext();) {
			JComponent component = (JComponent) it.next();
			component.addMouseListener(mouseListener);
		}
	}

	/**
	 * The component must implement EditorInterface, or the cast throws.
	 */
	private JLabel getLabel(String text, JComponent component) {
		JLabel la = new JLabel(text);
		EditorInterface editor = (EditorInterface) component;
		Parameter pl = editor.getParam();
		manageLabelTip(pl, la);
		labelList.add(la);
		return la;
	}

	public JPanel getEditor() {

		codeTypeE = ParamEditorFactory.getEditor(param.getCodeTypeP());
		codeLenthE = ParamEditorFactory.getEditor(param.getCodeLenthP());
		firstPosE = ParamEditorFactory.getEditor(param.getFirstPosP());
		matchCharE = ParamEditorFactory.getEditor(param.getMatchCharP());
		standardE = new JEditorBoolean(param.getStandardP());
		// The sort editor receives the whole parent parameter, not a sub-parameter.
		sortE = new JEditorStringHexRangeADVSortMuseo(param);

		// Label column right-aligned, a 3dlu gap, editor column at least 300px or its preferred
		// width.
		FormLayout layout = new FormLayout("right:pref, 3dlu,  left:max(p;300px)");

		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);

		builder.appendSeparator(LRes.getString("AdvancedFormatting.codeProperties.label"));

		JLabel codeTypeEL = getLabel(LRes.getString("AdvancedFormatting.codeType.label"), codeTypeE);
		builder.append(codeTypeEL, codeTypeE);
		JLabel codeLenthEL = getLabel(LRes.getString("AdvancedFormatting.codeLength.label"), codeLenthE);
		builder.append(codeLenthEL, codeLenthE);
		JLabel matchCharEL = getLabel(LRes.getString("AdvancedFormatting.matchChar.label"), matchCharE);
		builder.append(matchCharEL, matchCharE);
		JLabel firstPosEL = getLabel(LRes.getString("AdvancedFormatting.firstPos.label"), firstPosE);
		builder.append(firstPosEL, firstPosE);

		// Extra rows go straight after the code properties and before the field blocks.
		if (listOtheParam != null) {
			for (OtherParmaAdv op : listOtheParam) {
				// A null editor marks a separator, whose label is used as given, whereas editor
				// rows look their label up as a resource key.
				if (op.editor == null) {
					builder.appendSeparator(op.label);
					continue;
				}
				// This editor gets a label with context listeners but is not put into editorList,
				// so outside mouse listeners reach only its label.
				JLabel labelO = getLabel(LRes.getString(op.label), op.editor);
				builder.append(labelO, op.editor);
			}
		}

		// For example, with i = 1 the separator key is AdvancedFormatting.propField_2.label.
		for (int i = 0; i < param.getNumField(); i++) {

			//separator
			builder.appendSeparator(LRes.getString("AdvancedFormatting.propField_"+(i+1)+".label"));
			// Entries must be ParameterFPMuseo, and getNumField must not exceed the list size.
			ParameterFPMuseo fp = (ParameterFPMuseo) param.getFieldsPropP().get(i);
			JPanel jpAux =  new JPanel();
			jpAux.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
			JComponent je;
			//type
			je = ParamEditorFactory.getEditor(fp.typeP);
			fieldsPropE.add(je);
			jpAux.add(je);
			jpAux.add(new JLabel("  "));

			//length
			je = ParamEditorFactory.getEditor(fp.lengthP);
			fieldsPropE.add(je);
			jpAux.add(new JLabel(LRes.getString("AdvancedFormatting.propField.length.label")));
			jpAux.add(new JLabel(" "));
			jpAux.add(je);
			jpAux.add(new JLabel("  "));

			//char
			je = ParamEditorFactory.getEditor(fp.charP);
			fieldsPropE.add(je);
			jpAux.add(new JLabel(LRes.getString("AdvancedFormatting.propField.char.label")));
			jpAux.add(new JLabel(" "));
			jpAux.add(je);
			jpAux.add(new JLabel("  "));

			//include
			je = new JEditorBoolean(fp.includeP);
			fieldsPropE.add(je);
			jpAux.add(new JLabel(LRes.getString("AdvancedFormatting.propField.include.label")));
			jpAux.add(new JLabel(" "));
			jpAux.add(je);
			jpAux.add(new JLabel("  "));

			//append
			builder.append(LRes.getString("AdvancedFormatting.propField.separator.label"), jpAux);

			//terminator
			jpAux.add(new JLabel(" "));			
			// The spacer added above ends the inline row, and the terminator sits on its own
			// labelled row.
			je = ParamEditorFactory.getEditor(fp.terminatorP);
			fieldsPropE.add(je);
			JLabel jeL = getLabel(LRes.getString("AdvancedFormatting.propField.terminator.label"), je);
			builder.append(jeL, je);

		}

		//add Field
		if (param.getNumAdd() > 0) {
			// This section appears only when getNumAdd is positive.
			builder.appendSeparator(LRes.getString("AdvancedFormatting.addField.label"));

			for (int i = 0; i < param.getNumAdd(); i++) {
				// Entries must be ParameterStringFilledHexRange; label keys start at addField_1.
				ParameterStringFilledHexRange p = (ParameterStringFilledHexRange) param.getFieldsAddP().get(i);
				JComponent editor = ParamEditorFactory.getEditor(p);
				fieldsAddE.add(editor);
				JLabel editorL = getLabel(LRes.getString("AdvancedFormatting.addField_" + (i + 1) + ".label"), editor);
				builder.append(editorL, editor);
			}
		}

		// The same key titles the separator and labels the row.
		builder.appendSeparator(LRes.getString("AdvancedFormatting.txOrder.label"));
		JLabel sortEL = getLabel(LRes.getString("AdvancedFormatting.txOrder.label"), sortE);
		builder.append(sortEL, sortE);

		builder.appendSeparator(LRes.getString("AdvancedFormatting.standard.label"));
		JLabel standardEL = getLabel(LRes.getString("AdvancedFormatting.applystandard.label"), standardE);
		builder.append(standardEL, standardE);
		return builder.getPanel();
	}

	final JButton sortButton = new JButton();

	private void reftreshSortButtonText() {
	}

	/**
	 * @return the param
	 */
	@Override
	public SimpleParameter getParam() {
		return param;
	}

	/**
	 * @param _param the param to set
	 */
	@Override
	public void setParam(SimpleParameter _param) {
		// Swaps the reference only, and existing editors keep their sub-parameters; the cast
		// throws unless given a ParameterADVMuseo.
		this.param = (ParameterADVMuseo) _param;
	}
}
