/*
 * Edits the tx order of a ParameterADVMuseo through one button whose text lists the current
 * choice. Pressing the button collects the offered entries and the present selection from the
 * parameter's ParameterStringHexRange, drops entries whose value is "0", and opens a modal
 * StringHexRangeDialogEditor. On OK the chosen view values are turned back into an actual value,
 * padded, prefixed with a length and stored, and the button text is rebuilt.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JUtil;

import org.apache.commons.lang.StringUtils;

//=====================================================================================================
public class JEditorStringHexRangeADVSortMuseo extends JPanel implements EditorInterface {
  JButton               open = new JButton();

  ParameterADVMuseo param;

//=====================================================================================================
  public JEditorStringHexRangeADVSortMuseo(ParameterADVMuseo _param) {
	  this();
	  setParam(_param);
  }
  
  public JEditorStringHexRangeADVSortMuseo(){
    this.setLayout(new BorderLayout());
    add(open, BorderLayout.CENTER);
  }

  public SimpleParameter getParam() {
    return this.param;
  }
  
//=====================================================================================================
  public void setParam(SimpleParameter _param) {
    param = (ParameterADVMuseo) _param;
    ParamEditorFactory.setCommonAction(param, this);
    refreshTextButton();
    // aggiorna componente se modificato esternamente
    param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        refreshTextButton();
      }
    });
    
//=====================================================================================================
    open.addActionListener(new ActionListener() {
    	    public void actionPerformed(ActionEvent evt) {
    	      ParameterStringHexRange phex = param.getTxOrderP();
    	      
    	      // non mostro i parametri che valgono 0
	      List listForView = new ArrayList(phex.listForView);
	      listForView = removeParamNotDefined(listForView);
    	      
	      //per poter sceglier parametri già scelti mando anche la scelta
	      int max=param.getTxOrderP().getMaxLen();
	      // Converts the stored actual value into view values so the dialog opens with the present
	      // choice; "0" entries are dropped here too.
	      List selectedView = new ArrayList(phex.actualValueToViewValueList());
	      selectedView = removeParamNotDefined(selectedView);
	     
	      boolean duplicate=param.isOrdTxTypeDuplication();
	      // Without duplicates each entry can be chosen only once, so the cap becomes the number
	      // of offered entries; e.g. 5 defined entries give max 5. With duplicates, getMaxLen
	      // stays the cap.
	      if(!duplicate)
	    	max=listForView.size();
	      
	      // Minimum is fixed at 1, so OK stays disabled until at least one entry is chosen.
	      StringHexRangeDialogEditor dialog =
	    	  StringHexRangeDialogEditor.create(
	    			  open, 
	    			  listForView,
	    			  selectedView,
	    			  max, 
	    			  1,
	    			  duplicate);
	      dialog.setTitle(param.getContext());
	      dialog.pack();
	      JUtil.locateOnScreenCenter(dialog);
	      dialog.setVisible(true);
	      // The dialog is modal, so setVisible returns only after it is disposed; cancel stays
	      // true unless OK was pressed.
	      if (!dialog.cancel) {
	        List selected = dialog.getListTo();

	        String value = param.getTxOrderP().viewValueToActualValue(selected);	        
	        value=value.substring(1);//rimuovo il primo carattere
	        
	        int k = param.getNumAdd() + param.getNumField();
	        
	        // Pads on the right with "0" up to numAdd + numField characters, then prefixes k in
	        // decimal. For example, numAdd 2, numField 4 and a stripped value "123" give "123000"
	        // and then "6123000"; a longer value is not truncated.
	        value= StringUtils.rightPad(value, param.getNumAdd() + param.getNumField(),"0");
	        value=k+value;	        
	        param.getTxOrderP().setActualValue(value);	        
	        refreshTextButton();
	      }
	    }
	  });
  }
  
//=====================================================================================================
//=====================================================================================================
// x la parte del tx order non definita
  private List removeParamNotDefined(List listForView){
	  // Returns a new list holding, in the same order, only the ViewValue entries whose getValue()
	  // is not the string "0". The input list is left unchanged, and every element must be a
	  // ViewValue.
	  List listForView2=new ArrayList();
      for (Iterator iter = listForView.iterator(); iter.hasNext();) {
    	  ViewValue vv = (ViewValue) iter.next();
          if(!vv.getValue().equals("0")){
        	  listForView2.add(vv);
          }
      }
      return listForView2;
      
  }
  
//=====================================================================================================
  private void refreshTextButton() {
    // Rebuilds the button text from the stored value with "0" entries hidden, which is why it runs
    // after every change.
    List list = param.getTxOrderP().actualValueToViewValueList();
    list = removeParamNotDefined(list);
    String text = StringUtils.join(list.iterator(), " | ");
    // Centers with spaces to at least 26 characters; e.g. "A | B" (5 chars) gets 10 spaces on the
    // left and 11 on the right, while longer text is kept as is.
    text = StringUtils.center(text, 26 , " ");//almeno 26 di lunghezza
    open.setText(" "+text+" ");// un po di spaxio
    open.setToolTipText(text);
  }
  
//=====================================================================================================
  @Override
  public void addMouseListener(MouseListener mouseListener) {
    open.addMouseListener(mouseListener);
  }
  
  public void setEnabled(boolean flag) {
    // Only the button is enabled or disabled; the panel's own enabled state is untouched because
    // super is not called.
    open.setEnabled(flag);
  }
}
