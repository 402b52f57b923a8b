/*
 * Builds a form that edits one ParameterADV by placing a separate editor for each of its
 * sub-parameters, which are the code properties, a block of rows per property field, optional add
 * fields, a sort editor and a standard checkbox. The constructor builds the whole form through
 * getEditor, then gathers every editor into editorList. Focus and mouse-enter listeners on each
 * editor and on each label copy that sub-parameter's context into the parent parameter.
 * addMouseListener forwards an outside listener to those editors and labels instead of to the
 * panel itself.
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
import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterFP;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.editdevice.SpecialEditor;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class JEditorADV extends JPanel implements EditorInterface, SpecialEditor{

	/**
	 * The parent parameter; the context listeners read this field when an event fires, so after
	 * setParam they write to the new parameter.
	 */
	ParameterADV param;
	
	public JComponent codeTypeE;
	public JComponent codeLenthE;
	public JComponent firstPosE;
	public JComponent matchCharE;
	public JComponent standardE;
	public JComponent sortE;
    /**
     * Filled by getEditor in row order, one editor per add field.
     */
    public List fieldsAddE = new ArrayList();
    /**
     * Holds five editors per property field, in the order type, length, char, include and
     * terminator, so field i uses indices 5i to 5i+4; with two fields, field 1 takes indices 5 to
     * 9.
     */
    public List fieldsPropE = new ArrayList();
	/**
	 * Every editor created by getEditor, used by addMouseListener; it stays empty until the
	 * constructor fills it after getEditor.
	 */
	private List editorList = new ArrayList();
	/**
	 * Every label made by getLabel, so outside mouse listeners reach labels as well as editors.
	 */
	private List labelList = new ArrayList();

	public JEditorADV(ParameterADV _param) {
		super(new BorderLayout());
		param = _param;
		// getEditor must run first, because it assigns the editor fields and fills the two field
		// lists that the next lines add.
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
			// Elements whose cast or getParam throws are skipped without a message, so one bad
			// editor does not stop the others from getting listeners.
			try {
				final EditorInterface component = (EditorInterface) it.next();
				Parameter p = component.getParam();
				manageLabelTip(p, (JComponent)component);
			} catch (Exception e) {
			}
		}
	}
	
	//add focusAdapter and mouse listener that set the context to manage tips
	private void manageLabelTip(final Parameter p, final JComponent component) {
        // The sub-parameter p is fixed per component, while the parent is read from the field at
        // event time; focus and hover both set the same context.
        component.addFocusListener (new FocusAdapter() {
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
	/**
	 * Adds the listener only to child editors and labels; before getEditor has run both lists are
	 * empty and the call has no effect.
	 */
	@Override
	public void addMouseListener(MouseListener mouseListener) {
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
     * The component must implement EditorInterface or the cast throws; the label gets the same
     * context listeners as its editor.
     */
    private JLabel getLabel(String text, JComponent component)
    {
    	JLabel la = new JLabel( text);
    	EditorInterface editor = (EditorInterface) component;
    	Parameter pl = editor.getParam();
    	manageLabelTip( pl ,la);
    	labelList.add(la);
    	return la;		
    }
    
	public JPanel getEditor(){

		// The first four editors come from the factory by parameter type, and the standard and
		// sort editors are built directly.
		codeTypeE = ParamEditorFactory.getEditor(param.getCodeTypeP());
		codeLenthE = ParamEditorFactory.getEditor(param.getCodeLenthP());
		firstPosE = ParamEditorFactory.getEditor(param.getFirstPosP());
		matchCharE = ParamEditorFactory.getEditor(param.getMatchCharP());
		standardE = new JEditorBoolean(param.getStandardP() );
		sortE = new JEditorStringHexRangeADVSort(param);	

		// Three columns, a right-aligned label, a 3dlu gap, and a left-aligned editor at least
		// 300px wide or its preferred width if that is larger.
		FormLayout layout = new FormLayout("right:pref, 3dlu,  left:max(p;300px)");
	
		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
		
		builder.appendSeparator(LRes.getString("AdvancedFormatting.codeProperties.label"));

		JLabel codeTypeEL = getLabel( LRes.getString("AdvancedFormatting.codeType.label"),codeTypeE);
		builder.append(codeTypeEL, codeTypeE);
		JLabel codeLenthEL = getLabel (LRes.getString("AdvancedFormatting.codeLength.label"), codeLenthE);
		builder.append(codeLenthEL, codeLenthE);
		JLabel matchCharEL = getLabel( LRes.getString("AdvancedFormatting.matchChar.label"),matchCharE);
		builder.append(matchCharEL, matchCharE);
		JLabel firstPosEL = getLabel( LRes.getString("AdvancedFormatting.firstPos.label"),firstPosE);
		builder.append(firstPosEL, firstPosE);

		// Each field gets its own numbered separator, for example i = 0 uses the key
		// AdvancedFormatting.propField_1.label, then one inline row and one terminator row.
		for (int i = 0; i < param.getNumField(); i++) {
			
			//separator
			builder.appendSeparator(LRes.getString("AdvancedFormatting.propField_"+(i+1)+".label"));
			// The list entry must be a ParameterFP, and getNumField must not exceed the list size.
			ParameterFP fp = (ParameterFP) param.getFieldsPropP().get(i);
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
			jpAux.add( new JLabel(" "));			
			// The spacer just above is added to jpAux after jpAux is already in the form, so it
			// ends the inline row, and the terminator gets a labelled row of its own.
			je = ParamEditorFactory.getEditor(fp.terminatorP);
			fieldsPropE.add(je);
			JLabel jeL = getLabel( LRes.getString("AdvancedFormatting.propField.terminator.label"),je);
			builder.append( jeL,je);

			
		}

		//add Field
		if( param.getNumAdd() > 0) {
			// The add-field separator appears only when there is at least one add field.
			builder.appendSeparator(LRes.getString("AdvancedFormatting.addField.label"));

			for (int i = 0; i < param.getNumAdd(); i++) {
				// Each entry must be a ParameterStringHexRange; the label key is numbered from 1.
				ParameterStringHexRange p= (ParameterStringHexRange) param.getFieldsAddP().get(i);
				JComponent editor = ParamEditorFactory.getEditor(p); 
				fieldsAddE.add(editor);
				JLabel editorL = getLabel(LRes.getString("AdvancedFormatting.addField_"+(i+1)+".label"),editor);
				builder.append(editorL, editor);	        
			}
		}
		
		// The same resource key serves as both the separator title and the row label.
		builder.appendSeparator(LRes.getString("AdvancedFormatting.txOrder.label"));
		JLabel sortEL = getLabel(LRes.getString("AdvancedFormatting.txOrder.label"), sortE);
		builder.append(sortEL,sortE);
		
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
		// Returns the parent parameter, not one of its sub-parameters.
		return param;
	}
	/**
	 * @param _param the param to set
	 */
	@Override
	public void setParam(SimpleParameter _param) {
		// Only swaps the reference, and existing editors keep their old sub-parameters; the cast
		// throws for anything other than a ParameterADV.
		this.param = (ParameterADV)_param;
	}
	
	/**
	 * Does nothing, because the constructor already built the panel.
	 */
	@Override
	public void buildPanel() {
		
	}
	/**
	 * This editor has no extra rows, so the call always throws.
	 */
	@Override
	public void addOtherParam(List<OtherParmaAdv> list) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
