/*
 * Modal dialog that lets the user assemble an ordered list from two source lists. The top list
 * shows a map's values, the bottom list shows a plain list, and the chosen entries live in a
 * JmListOrder on the right. A single click makes a source list the active one and clears the
 * other's selection. A double click or the > button copies the active selection across, and <
 * removes entries from the ordered list. OK is enabled only while JmListOrder's count is at least
 * its minimum; callers read cancel and getListTo after the dialog returns.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.swing.component.JmListOrder;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class DriverLicenseUsaDialogEditor
    extends JDialog
{
  private JmListOrder jmListOrder;

  /**
   * Initial entries handed to JmListOrder; with duplicates off this is a de-duplicated copy of the
   * caller's list.
   */
  private List selected;
  private Map listForViewTop;
  private List listForViewBotton;
  private JList jListFromTop;
  private JList jListFromBotton;
  /**
   * Source list that addSelected reads from; it starts as the top list, and a single click on
   * either source list switches it.
   */
  private JList jListFromSelected;

  int max = 0;
  int min = 0;

  /**
   * Stays true unless OK is pressed, so Cancel and closing the window both report a cancel.
   */
  public boolean cancel = true;
  String field;

  JButton okButton;
  JButton cancelButton;
  JButton ltorOne;
  JButton rtolOne;
  /**
   * When false, an entry already in the ordered list is not added again, and repeated entries in
   * the initial selection are dropped.
   */
  private boolean duplicate = true;
  JLabel jlWarning = new JLabel("");
  
  /**
   * Parents the dialog on the active window: a Frame goes to the Frame constructor, and anything
   * else is cast to Dialog, so the active window must be one of those two types.
   */
  public static DriverLicenseUsaDialogEditor create(Component owner, Map listForViewTop, List listForViewBotton, List selected, int max, int min, boolean _duplicate)
	{
		DriverLicenseUsaDialogEditor dialog = null;

		Window window = ActiveWindowTracker.findActiveWindow();
		if (window instanceof Frame)
		{
			dialog = new DriverLicenseUsaDialogEditor((Frame) window, listForViewTop, listForViewBotton, selected, max, min, _duplicate);
		}
		else
		{
			dialog = new DriverLicenseUsaDialogEditor( (Dialog) window, listForViewTop, listForViewBotton, selected, max, min, _duplicate);
		}

		return dialog;
	}

  /**
   * Both constructors open the dialog modally, so setVisible(true) blocks the caller until the
   * dialog is disposed.
   */
  public DriverLicenseUsaDialogEditor(final Dialog owner, Map listForViewTop, List listForViewBotton, List selected, final int max, final int min, boolean _duplicate)
  {
    super(owner, true);

    init(listForViewTop, listForViewBotton, selected, max, min,_duplicate);
  }

  public DriverLicenseUsaDialogEditor(final Frame frame, Map listForViewTop, List listForViewBotton, List selected, final int max, final int min, boolean _duplicate)
  {
    super(frame, true);

    init(listForViewTop, listForViewBotton, selected, max, min,_duplicate);
  }

  private void init(final Map _listForViewTop, final List _listForViewBotton,	final List _selected, final int max, final int min, final boolean _duplicate)
  {
    this.listForViewTop = _listForViewTop;
    this.listForViewBotton = _listForViewBotton;

    this.max = max;
    this.min = min;
    duplicate = _duplicate;

    setResizable(true);
    setTitle(" edit " + field);

    initComponents();

    // With duplicates allowed, the caller's list object goes to JmListOrder as is. Otherwise a new
    // list keeps each element's first occurrence in order, compared by equals; for example [A, B,
    // A, C] becomes [A, B, C].
    if (duplicate)
    {
      selected = _selected;
    }
    else
    {
      selected = new ArrayList();
      for (Iterator it = _selected.iterator(); it.hasNext(); )
      {
        Object elem = it.next();

        if (!selected.contains(elem))
        {
          selected.add(elem);
        }
      }
    }

    // The minimum given here is read back through getMin by enableDisableButton.
    jmListOrder = new JmListOrder(selected);
    jmListOrder.setMin(min);
    jmListOrder.setMax(max);

    jListFromTop = new JList();
    // Only the map's values are listed; the dialog never uses its keys.
    jListFromTop.setListData( new Vector( listForViewTop.values() ) );
    jListFromTop.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    jListFromTop.setVisibleRowCount(-1);
    jListFromTop.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // A single click records this list as the source and clears the other list's selection, so
        // one add never mixes both lists. By the time a double click arrives, its first click has
        // already made this list the source.
        if (e.getClickCount() == 1)
        {
          jListFromSelected = jListFromTop;
          jListFromBotton.clearSelection();
        }
        if (e.getClickCount() == 2)
        {
          int index = jListFromTop.locationToIndex(e.getPoint());
          jListFromTop.ensureIndexIsVisible(index);

          addSelected();
        }
      }
    });

    jListFromBotton = new JList();
    jListFromBotton.setListData( new Vector( listForViewBotton ) );
    jListFromBotton.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    jListFromBotton.setVisibleRowCount(-1);
    jListFromBotton.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 1)
        {
          jListFromSelected = jListFromBotton;
          jListFromTop.clearSelection();
        }
        if (e.getClickCount() == 2)
        {
          int index = jListFromBotton.locationToIndex(e.getPoint());
          jListFromBotton.ensureIndexIsVisible(index);

          addSelected();
        }
      }
    });

    jListFromSelected = jListFromTop;
    
    okButton =new JButton(LRes.getString("OK_LABEL"));
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
      	doAction(false);
      }
    });
    
    cancelButton = new JButton(LRes.getString("CANCEL_LABEL"));
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
      	doAction(true);
      }
    });

    getContentPane().add(buildDefaultFormBuilderLayout(), BorderLayout.CENTER);
    
    enableDisableButton();
    
    jmListOrder.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				enableDisableButton();
			}
    });
  }

  /**
   * Records whether the dialog was cancelled and disposes it, which lets the blocking setVisible
   * call return.
   */
  private void doAction(boolean _cancel)
  {
  	this.cancel = _cancel;
  	dispose();
  }
  
  /**
   * Returns JmListOrder's current ordered entries. This class does not restore them on cancel, so
   * callers should check cancel first.
   */
  public List getListTo()
  {
      return jmListOrder.getOrdered();
  }

  /**
   * Copies the active source list's selected values into the ordered list; with duplicates off,
   * values already present by contains are skipped. Example: ordered [A], selection [A, B],
   * duplicates off: only B is added. Any exception is shown in a dialog instead of propagating.
   */
  private void addSelected()
  {
    try
    {
	    List listTo = getListTo();
	
	    Object[] ss = jListFromSelected.getSelectedValues();
	
	    List addList = new ArrayList();
	
	    for (int i = 0; i < ss.length; i++)
	    {
		    if (duplicate || !(listTo).contains(ss[i]) )
		    {
		       addList.add(ss[i]);
		    }
	    }
	
	    jmListOrder.addList(addList);

		enableDisableButton();
    }
    catch(Exception x)
    {
    	JException.showException(x);
    }
  }

  /**
   * OK is enabled only when the count reaches the minimum; otherwise the warning label shows
   * LIST_EDITOR_MIN_WARNING with the minimum filled in. Example: with min 3 and two entries, OK is
   * disabled and the message gets "3".
   */
  private void enableDisableButton() {
	boolean minOk = jmListOrder.getSelectedNum() >= jmListOrder.getMin();
	okButton.setEnabled(minOk);
	
	if(minOk)
		jlWarning.setText(" ");
	else
	{
	    Object[] arguments = {""+jmListOrder.getMin()};
	    String text =MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_WARNING"), arguments);
		jlWarning.setText(text);
	}
  }
  
  /**
   * Lays out three columns: the stacked source lists, a 50dlu button column, and the ordered list.
   * Both outer columns take the wider preferred width of the two source lists; e.g. widths 300 and
   * 420 give "f:420px , 2dlu, c:50dlu, 2dlu, f:420px". Those widths come from the data set in
   * init, so this must run after both lists are filled.
   */
  private JComponent buildDefaultFormBuilderLayout()
  {
  // > copies the active source selection; < removes the ordered list's selection and rechecks the
  // minimum.
  ltorOne = new JButton(">");
  ltorOne.addActionListener(new ActionListener()
  {
    public void actionPerformed(ActionEvent evt)
    {
      addSelected();
    }
  });
  
  rtolOne = new JButton("<");
  rtolOne.addActionListener(new ActionListener()
  {
    public void actionPerformed(ActionEvent evt)
    {
    	jmListOrder.removeSelected();
		enableDisableButton();
    }
  });
    
    int st = jListFromTop.getPreferredSize().width;
    int sb = jListFromBotton.getPreferredSize().width;
    int s = Math.max(st, sb);

    FormLayout layout = new FormLayout("f:" + s + "px , 2dlu, c:50dlu, 2dlu, f:" + s + "px");
    DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
    builder.setDefaultDialogBorder();
    CellConstraints cc = new CellConstraints();

    // header labels
    builder.append(new JLabel(), builder.getColumnCount());
    builder.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD")));
    // After the label in column 1 the cursor is at column 3; skipping two more columns puts the
    // min/max text at column 5, above the ordered list.
    builder.nextColumn(2);
    Object[] arguments = {""+min, ""+max};
    String text =MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX"), arguments);
    builder.append(new JLabel(text));
    // The content row is 400px tall and grows with the dialog.
    builder.appendRow(new RowSpec("f:400px:g"));

    // Inner one-column form: top list, separator caption, bottom list, each list at most 200px
    // tall by default but allowed to grow.
    FormLayout layoutS = new FormLayout("f:min(p;200px):g", "f:min(p;200px):g, p, f:min(p;200px):g");
    DefaultFormBuilder builderS = JUtil.getFormBuilder(layoutS, false);

    JScrollPane spT = new JScrollPane(jListFromTop);

    builderS.append(spT);
    builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_SEPARATOR_FIELD")));

    JScrollPane spB = new JScrollPane(jListFromBotton);

    builderS.append(spB);
    builder.append(builderS.getPanel());

    // add button
    ButtonStackBuilder builderB = new ButtonStackBuilder();
    // The empty gridded label takes the first button slot, so > sits one slot lower.
    builderB.addGridded(new JLabel());
    builderB.addGridded(ltorOne);
    builderB.addRelatedGap();
    builder.add(builderB.getPanel(), cc.xywh(builder.getColumn(), builder.getRow(),	1, 1, "fill, fill"));
    
    // list ordered
    builder.nextColumn();
    builder.nextColumn();
    builder.add(jmListOrder, cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill"));

    builder.appendRow("p");
    builder.nextRow();
    // The warning row sits under the ordered list in column 5.
    builder.add(jlWarning,cc.xy(5,builder.getRow()));
    builder.nextRow();

    JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);
    builder.append(bPanel, builder.getColumnCount());

   return builder.getPanel();
  }
  
  private void initComponents()
  {
    // Disposing on close leaves cancel at its default of true.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    pack();
  }
  
  /**
   * Demo run: 25 entries per source list, and four preselected entries alternating between data
   * and separator values. Max is 25, min 0, and duplicates are allowed. setVisible blocks until
   * the modal dialog closes; then the ordered result is printed and the process exits.
   */
  public static void main(String args[])
  {
    try {
      UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
      JFrame jf = new JFrame();
      jf.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

      Map listForViewTop = new LinkedHashMap();
      for (int i = 0; i < 25; i++)
      {
        ViewValue vv = new ViewValue();
        vv.setValue(i + "dataValue dataValue dataValue dataValue");
        vv.setView(i + "dataView dataView dataView dataView dataView");
        listForViewTop.put(vv.getValue(), vv);
      }

      List listForViewBotton = new ArrayList();
      for (int i = 0; i < 25; i++)
      {
        ViewValue vv = new ViewValue();
        vv.setValue(i + "sepValue sepValue sepValue sepValue sepValue sepValue sepValue sepValue");
        vv.setView(i + "sepView sepView sepView sepView sepView sepView sepView sepView sepView sepView");
        listForViewBotton.add(vv);
      }

      List selected = new ArrayList();
      for (int i = 0; i < 4; i++)
      {
        ViewValue vv = new ViewValue();
        if ( (i%2) == 0)
        {
            vv.setValue(i + "dataValue");
            vv.setView(i + "dataView");
        }
        else
        {
            vv.setValue(i + "sepValue");
            vv.setView(i + "sepView");
        }
        selected.add(vv);
      }

      DriverLicenseUsaDialogEditor ed = new DriverLicenseUsaDialogEditor(jf, listForViewTop, listForViewBotton, selected, 25, 0, true);

      ed.pack();
      JUtil.locateOnScreenCenter(ed);
      ed.setVisible(true);

      List result = ed.getListTo();
      System.out.println("result: " + result);
      
      System.exit(1);
    }
    catch (HeadlessException ex)
    {
      ex.printStackTrace();
    }
    catch (UnsupportedLookAndFeelException ex)
    {
      ex.printStackTrace();
    }

    System.exit(1);
  }
}
