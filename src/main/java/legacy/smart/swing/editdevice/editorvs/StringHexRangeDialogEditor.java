/*
 * Modal dialog for picking an ordered list of values: the left JList offers listForView and the
 * right JmListOrder holds the chosen entries. A double click or ">" copies the left selection
 * across, "<" removes chosen entries, and each change re-checks whether the count reaches min
 * before enabling OK. OK and Cancel both set cancel and dispose the dialog; the caller then reads
 * cancel and getListTo. create parents the dialog to the active window.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.smart.swing.component.JmListOrder;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

//=====================================================================================================
public class StringHexRangeDialogEditor extends JDialog {

  JmListOrder           jmListOrder;
  List                  selected;
  List                  listForView;
  JList                 list;
  int                   max = 0;
  int                   min = 0;
  /**
   * Starts true and only doAction(false) clears it, so closing the window counts as cancel.
   */
  public boolean        cancel = true;
  String                field;
  JButton               okButton;
  JButton               cancelButton;
  JButton					ltorOne;
  JButton					rtolOne;
  /**
   * When false, a value already chosen cannot be added again, and the starting selection is
   * de-duplicated.
   */
  private boolean duplicate=true;
  
  JLabel                jlWarning = new JLabel("");

//=====================================================================================================
  
  public static StringHexRangeDialogEditor create(Component owner, List listForView, List selected, int max, int min, boolean _duplicate) {
	    // A Frame goes to the Frame constructor; any other window is cast to Dialog.
	    Window window = ActiveWindowTracker.findActiveWindow();
	    StringHexRangeDialogEditor dialog;

	    if (window instanceof Frame) { 
	      dialog = new StringHexRangeDialogEditor((Frame) window, listForView, selected, max, min,  _duplicate);
	    } else {
	      dialog = new StringHexRangeDialogEditor((Dialog) window, listForView, selected, max, min,  _duplicate);
	    }
	    return dialog;
	  }
  
//=====================================================================================================
  public StringHexRangeDialogEditor(Dialog owner, List listForView, List selected, int max, int min, boolean _duplicate) {
    // Modal: setVisible(true) blocks the caller until the dialog is disposed.
    super(owner, true);
    init(listForView, selected, max, min, _duplicate);
  }

  //=====================================================================================================
  public StringHexRangeDialogEditor(Frame frame, List listForView, List selected, int max, int min, boolean _duplicate) {
    super(frame, true);
    this.init(listForView, selected, max, min, _duplicate);
  }
  
//=====================================================================================================
  private void init(List _listForView, List _selected, int max, int min, boolean _duplicate) {
	  listForView=_listForView;

    this.max = max;
    this.min = min;
    this.duplicate=_duplicate;
    
    setResizable(true);
    setTitle(" edit " + field);
    this.initComponents();
    
    // With duplicates allowed, the caller's list object itself is handed to JmListOrder. Otherwise
    // a new list keeps only the first occurrence of each element, by equals; e.g. [A, B, A, C]
    // becomes [A, B, C].
    if(duplicate) {//->i duplicati sono ammessi
    	selected=_selected;//uso il param passato
    }
   else {//->i duplicati non sono ammessi, devo rimuoverli
    	selected=new ArrayList();    	
    	for (Iterator iter = _selected.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (!selected.contains(element)) {
				selected.add(element);
			}
		}
    }
    
    jmListOrder = new JmListOrder(selected);
    jmListOrder.setMin(min);
    jmListOrder.setMax(max);
    list = new JList();
    list.setListData(new Vector(listForView));
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    list.setVisibleRowCount(-1);
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // The first click of the double click has already made that row the selection, so
        // addSelected moves the current selection.
        if (e.getClickCount() == 2) {
          int index = list.locationToIndex(e.getPoint());//restituisce l'indice rappresent il punto

          // get item based on index
          ListModel dlm = list.getModel();
          Object item = dlm.getElementAt(index);

          // Center the selection in the list
          list.ensureIndexIsVisible(index);
          addSelected();
        }
      }
    });
    
    okButton = new JButton(LRes.getString("OK_LABEL"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doAction(false);
      }
    });
    cancelButton = new JButton(LRes.getString("CANCEL_LABEL"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doAction(true);
      }
    });
    getContentPane().add(buildDefaultFormBuilderLayout(), BorderLayout.CENTER);
    // Sets the initial OK state and warning for the starting selection; e.g. an empty selection
    // with min 1 disables OK.
    enableDisableButton();
    
    jmListOrder.addListSelectionListener (new ListSelectionListener (){
    	public void valueChanged (final ListSelectionEvent e) {
    		enableDisableButton ();
    	}
    });
 
  }
  
//=====================================================================================================
  private void doAction(boolean _cancel) {
    // Stores the outcome before dispose, so the caller, released from the modal setVisible, sees
    // it.
    cancel = _cancel;
    dispose();
  }
  
//=====================================================================================================
  public List getListTo() {
    // Returns the chosen entries in the order JmListOrder holds them; the tx order editor converts
    // this list into its stored value.
    return jmListOrder.getOrdered();
  }
  
//=====================================================================================================
  private void addSelected() {
	    try {
	      List listTo = getListTo();
	      Object[] ss = list.getSelectedValues();
	      List addList = new ArrayList();
	      // Without duplicates, selected values already in the chosen list are skipped; e.g.
	      // chosen [A] and selection [A, B] adds only B. With duplicates, every selected value is
	      // appended again.
	      for (int i = 0; i < ss.length; i++) {
	    	  if(duplicate==true)
	    		  addList.add(ss[i]);//lista da aggiungere nella tx order
	    	  else {
	    		  if(!listTo.contains(ss[i])) {
	    			  addList.add(ss[i]);//lista da aggiungere nella tx order
	    		  }
	    	  }
	      }
	      jmListOrder.addList(addList);
	      enableDisableButton();	      
	    }
	    catch (Exception x) {
	      // An exception while adding is shown to the user through JException instead of
	      // propagating to the event thread.
	      JException.showException(x);
	    }
  }
  
  //=====================================================================================================
  private void enableDisableButton () {
	    // OK is enabled only when the chosen count reaches min. For example, min 1 and no entries
	    // give false, the button is disabled, and the warning shows the resource text formatted
	    // with "1".
	    boolean minOk = jmListOrder.getSelectedNum () >= jmListOrder.getMin ();
	    okButton.setEnabled (minOk);
	    if (minOk) {
	      // A space rather than an empty string keeps the label one text line tall.
	      jlWarning.setText (" ");
	    }
	    else {
	      Object [] arguments = { "" + this.jmListOrder.getMin () };
	      String text = MessageFormat.format (LRes.getString ("LIST_EDITOR_MIN_WARNING"), arguments);
	      jlWarning.setText (text);
	    }
	  }
    
  //=====================================================================================================
  private JComponent buildDefaultFormBuilderLayout() {

    // ">" moves the left-hand selection, the same as a double click.
    ltorOne = new JButton(">");
    ltorOne.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addSelected();
      }
    });
    rtolOne = new JButton("<");
    rtolOne.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
    		  // Removes the selected chosen entries and re-checks OK, since the count may drop
    		  // below min.
    		  jmListOrder.removeSelected();
    		  enableDisableButton();
      }
    });

    //Columns of the layout

    FormLayout layout = new FormLayout("f:80dlu , 2dlu, c:50dlu, 2dlu, f:80dlu");

    // quindi mi faccio una mia sua particolare factory di formBuilder
    DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
    builder.setDefaultDialogBorder();
    CellConstraints cc = new CellConstraints();

    //column 1
    builder.append(new JLabel(), builder.getColumnCount());
    builder.append(new JLabel(LRes.getString("LIST_EDITOR_FROM")));
    builder.nextColumn(2);
    // For example, min 1 and max 5 fill the resource's two placeholders with "1" and "5".
    Object [] arguments = { "" + this.min, "" + this.max };
    String text = MessageFormat.format (LRes.getString ("LIST_EDITOR_MIN_MAX"), arguments);
    builder.append(new JLabel(text));
    // The list row fills and grows with the dialog, and its preferred height is capped at 200
    // pixels.
    builder.appendRow(new RowSpec("f:min(p;200px):g"));

    builder.append(new JScrollPane(list));

    ButtonStackBuilder builderB = new ButtonStackBuilder();
    builderB.addGridded(new JLabel());
    builderB.addGridded(ltorOne);
    builderB.addRelatedGap();
    builder.add(builderB.getPanel(), cc.xywh((builder.getColumn()), (builder.getRow()), 1, 1, "fill, fill"));
    builder.nextColumn();

    //column 2
    builder.nextColumn();

    builder.add(jmListOrder, cc.xywh((builder.getColumn()), (builder.getRow()), 1, 1, "fill, fill"));

    builder.appendRow("p");
    builder.nextRow ();
    builder.add (jlWarning, cc.xy (5, builder.getRow ()));
    builder.nextRow();

    JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);

    builder.append(bPanel, builder.getColumnCount());

    return builder.getPanel();
  }
  
//=====================================================================================================
  private void initComponents()
  {
    // Closing the window only disposes it, leaving cancel true.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    pack();
  }
  
  /**
   * Demo with 25 values, the first 22 preselected, duplicates allowed, min 0 and max 25; there are
   * enough rows to make the list scroll.
   */
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
      JFrame jf = new JFrame();
      jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      List listForView = new ArrayList();
      //ajungo molti dati cosi lo scroll apare
      for(int i=0; i<25;i++) listForView.add(i+"");
      
      List selected=new ArrayList();
     
      for(int i=0; i<22;i++) selected.add(i+"");
      StringHexRangeDialogEditor ed = new StringHexRangeDialogEditor(jf, listForView, selected, 25, 0, true);
      ed.pack();
      JUtil.locateOnScreenCenter(ed);
      ed.setVisible(true);
    }
    catch (HeadlessException ex) {
      ex.printStackTrace();
    }
    catch (UnsupportedLookAndFeelException ex) {
      ex.printStackTrace();
    }
    System.exit(1);
  }

}
