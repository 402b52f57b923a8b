/*
 * A modal Swing dialog in which the user builds an ordered list by moving items from three source
 * lists into a JmListOrder result pane. The sources are the values of two maps and one plain list.
 * A single click marks which source is active. A double click or the ">" button copies that
 * source's selected values into the result, and "<" removes selected result entries. OK is enabled
 * only while the result holds at least the minimum count. Callers show the dialog, which blocks
 * because it is modal, then read cancel and getListTo().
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
import java.awt.Font;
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

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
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

public class DriverLicenseUsaDialogEditorMuseo extends JDialog {

	/**
	 * Holds the ordered result. The min/max limits and the uniqueness flag are pushed into it
	 * during init, and both renderers and getListTo read it.
	 */
	private JmListOrder jmListOrder;
	private List selected;

	// listForViewTop contains V-02 only
	private Map listForViewTop;

	// listForViewTop2 contains V-02 only
	private Map listForViewTop2;

	// listForViewBotton contains V-01 only
	private List listForViewBotton;

	private JList jListFromTop;
	private JList jListFromTop2;
	private JList jListFromBotton;

	/**
	 * The source list that last got a single click. addSelected reads its selection, and it
	 * defaults to jListFromTop.
	 */
	private JList jListFromSelected;

	/**
	 * Limits handed to jmListOrder and shown in the min/max label above the result.
	 */
	int max = 0;
	int min = 0;

	/**
	 * Stays true unless OK is pressed, so Cancel and closing the window both leave it true.
	 */
	public boolean cancel = true;

	String field;

	JButton okButton;
	JButton cancelButton;

	JButton ltorOne;
	JButton rtolOne;

	/**
	 * When false, init drops repeated entries from the initial selection and jmListOrder is made
	 * unique.
	 */
	private boolean duplicate = true;

	/**
	 * Shows either the localized min warning or a single space.
	 */
	JLabel jlWarning = new JLabel("");

	/**
	 * 
	 * @param listForViewTop
	 *            contains V-02 only
	 * @param listForViewBotton
	 *            contains V-01 only
	 */

	public static DriverLicenseUsaDialogEditorMuseo create(
			final Component owner, Map listForViewTop, Map listForViewTop2, List listForViewBotton,
			List selected, int max, int min, boolean _duplicate) {

		// The owner comes from ActiveWindowTracker, not from the owner argument. Any window that
		// is not a Frame is cast to Dialog.
		Window window = ActiveWindowTracker.findActiveWindow();

		DriverLicenseUsaDialogEditorMuseo dialog;

		if (window instanceof Frame)
			dialog = new DriverLicenseUsaDialogEditorMuseo((Frame) window,
					listForViewTop, listForViewTop2, listForViewBotton, selected, max, min,
					_duplicate);
		else
			dialog = new DriverLicenseUsaDialogEditorMuseo((Dialog) window,
					listForViewTop, listForViewTop2, listForViewBotton, selected, max, min,
					_duplicate);

		return dialog;
	}

	public DriverLicenseUsaDialogEditorMuseo(final Dialog owner,
			Map listForViewTop, Map listForViewTop2, List listForViewBotton,
			List selected, int max, int min, boolean _duplicate) {
		// Modal, so setVisible(true) blocks the caller until doAction or the window close disposes
		// the dialog.
		super(owner, true);
		init(listForViewTop, listForViewTop2, listForViewBotton, selected, max, min,
				_duplicate);
	}

	public DriverLicenseUsaDialogEditorMuseo(final Frame frame,
			Map listForViewTop, Map listForViewTop2, List listForViewBotton,
			List selected, int max, int min, boolean _duplicate) {
		super(frame, true);
		init(listForViewTop, listForViewTop2, listForViewBotton, selected, max, min,
				_duplicate);
	}

	private void init(Map _listForViewTop, Map _listForViewTop2, 
			List  _listForViewBotton, List _selected, int max,
			int min, boolean _duplicate) {

		this.listForViewTop = _listForViewTop;
		this.listForViewTop2 = _listForViewTop2;
		this.listForViewBotton = _listForViewBotton;

		this.max = max;
		this.min = min;
		this.duplicate = _duplicate;

		setResizable(true);
		setTitle(" " + LRes.getString("EDIT_LABEL") + " " + field);

		// Sets dispose-on-close before the content pane is filled.
		initComponents();

		// Without duplicates, the first occurrence of each element is kept in order, compared by
		// equals. For example, [a, b, a, c] becomes [a, b, c].
		if (duplicate) {
			selected = _selected;
		} else {
			// remove duplicate elements
			selected = new ArrayList();
			Iterator it = _selected.iterator();

			while (it.hasNext()) {
				Object elem = it.next();
				if (selected.contains(elem)) {
					// do nothing

				} else {
					selected.add(elem);
				}
			}
		}

		jmListOrder = new JmListOrder(selected);
		
		jmListOrder.setMin(min);

		jmListOrder.setMax(max);

		jmListOrder.setUnique(!duplicate);

		jmListOrder.getJList().setCellRenderer(
				new SelectedFieldListCellRenderer());

		jListFromTop = new JList();
		jListFromTop.setCellRenderer(new DriverFieldListCellRenderer());
		// Shows the map values in the map's iteration order, which a LinkedHashMap keeps as
		// insertion order.
		jListFromTop.setListData(new Vector(listForViewTop.values()));
		jListFromTop.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jListFromTop.setVisibleRowCount(-1);
		jListFromTop.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click first delivers a click count of 1, so the active source is set
				// and the other lists are cleared before the count-2 event calls addSelected.
				if (e.getClickCount() == 1) {
					jListFromSelected = jListFromTop;
					jListFromTop2.clearSelection();
					jListFromBotton.clearSelection();

				}
				if (e.getClickCount() == 2) {
					int index = jListFromTop.locationToIndex(e.getPoint());
					jListFromTop.ensureIndexIsVisible(index);
					addSelected();

				}
			}
		});
		
		jListFromTop2 = new JList();
		jListFromTop2.setCellRenderer(new DriverFieldListCellRenderer());
		jListFromTop2.setListData(new Vector(listForViewTop2.values()));
		jListFromTop2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jListFromTop2.setVisibleRowCount(-1);
		jListFromTop2.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {
					jListFromSelected = jListFromTop2;
					jListFromTop.clearSelection();
					jListFromBotton.clearSelection();

				}
				if (e.getClickCount() == 2) {
					int index = jListFromTop2.locationToIndex(e.getPoint());
					jListFromTop2.ensureIndexIsVisible(index);
					addSelected();

				}
			}
		});
		
		jListFromBotton = new JList();
		// Unlike the two top lists, this list keeps the default renderer, so its items are never
		// bolded.
		jListFromBotton.setListData(new Vector(listForViewBotton));
		jListFromBotton.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jListFromBotton.setVisibleRowCount(-1);
		jListFromBotton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {
					System.out.println("jListFromBotton mouseClicked 1");
					jListFromSelected = jListFromBotton;
					jListFromTop.clearSelection();
					jListFromTop2.clearSelection();

				}
				else if (e.getClickCount() == 2) {
					System.out.println("jListFromBotton mouseClicked 2");
					int index = jListFromBotton.locationToIndex(e.getPoint());
					jListFromBotton.ensureIndexIsVisible(index);
					addSelected();

				}
			}
		});
		
		// Lets ">" work before any list has been clicked.
		jListFromSelected  = jListFromTop;

		// set the Buttons : OK CANCEL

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

		// Must run after the three lists exist, because the layout sizes its side columns from
		// their preferred widths.
		getContentPane().add(buildDefaultFormBuilderLayout(), BorderLayout.CENTER);

		// Sets the OK state and warning for the initial selection, which may already be below min.
		enableDisableButton();

		// Once a result selection change settles, OK is rechecked and the top lists are repainted
		// so their bold marks follow the result.
		jmListOrder.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {

					enableDisableButton();

					jListFromTop.validate();
					jListFromTop.repaint();
					jListFromTop2.validate();
					jListFromTop2.repaint();
				}
			}
		});

	}

	/**
	 * Records whether the dialog was cancelled, then disposes it, which releases the modal
	 * setVisible call.
	 */
	private void doAction(boolean _cancel) {
		cancel = _cancel;
		dispose();
	}

	/**
	 * return an List<Object>
	 */
	public List getListTo() {
		// Called by DriverFieldListCellRenderer on every cell paint and by callers after the
		// dialog closes.
		return jmListOrder.getOrdered();
	}

	/**
	 * Copies the active source's selected values into a list and hands them to jmListOrder. Any
	 * exception, for example one raised while adding, is shown in a dialog instead of propagating.
	 */
	private void addSelected() {

		try {
			Object[] ss = jListFromSelected.getSelectedValues();
			List addList = new ArrayList();
			for (int i = 0; i < ss.length; i++) {
				addList.add(ss[i]);
			}
			jmListOrder.addListOnSelected(addList);
			enableDisableButton();

		} catch (Exception x) {
			JException.showException(x);
		}

	}

	private void enableDisableButton() {

		// if list not reach min then disable ok

		boolean minOk = jmListOrder.getSelectedNum() >= jmListOrder.getMin();
		okButton.setEnabled(minOk);

		if (minOk) {
			jlWarning.setText(" ");
		} else {
			// Passing a String stops MessageFormat from applying locale number grouping to the
			// value.
			Object[] arguments = { "" + jmListOrder.getMin() };

			String text = MessageFormat.format(LRes
					.getString("LIST_EDITOR_MIN_WARNING"), arguments);
			jlWarning.setText(text);
		}

	}

	private JComponent buildDefaultFormBuilderLayout() {

		ltorOne = new JButton(">");
		ltorOne.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				addSelected();
			}
		});
		rtolOne = new JButton("<");
		rtolOne.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				jmListOrder.removeSelected();
				enableDisableButton();
			}
		});

		// For example, if the top list prefers 180px and the bottom list 150px, both side columns
		// get 180 + 30 = 210px.
		int st = jListFromTop.getPreferredSize().width;
		int sb = jListFromBotton.getPreferredSize().width;
		
		int s= Math.max(st, sb) +30;
		
		// Five columns: sources, gap, a 50dlu button column, gap, and the result, which has the
		// same width as the sources.
		FormLayout layout = new FormLayout("f:"+s+"px , 2dlu, c:50dlu, 2dlu, "
				+ "f:"+s+"px");

		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
		builder.setDefaultDialogBorder();

		CellConstraints cc = new CellConstraints();

		// put the possible selections
		builder.append(new JLabel(), builder.getColumnCount());

		builder.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD")));

		// Skips the button column so the min/max label sits above the result column.
		builder.nextColumn(2);

		Object[] arguments = { "" + min, "" + max };

		String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX"),
				arguments);

		builder.append(new JLabel(text));

		// The main row, 600px and growing, that holds the sources, buttons and result.
		builder.appendRow(new RowSpec("f:600px:g"));

		// A single column of three list rows, each capped at 200px preferred, with label rows
		// between them.
		FormLayout layoutS = new FormLayout("f:min(p;200px):g",
				"f:min(p;200px):g, p,f:min(p;200px):g, p, f:min(p;200px):g");

		DefaultFormBuilder builderS = JUtil.getFormBuilder(layoutS, false);

		JScrollPane spT = new JScrollPane(jListFromTop);
		builderS.append(spT);

		builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD2")));
		
		JScrollPane spT2 = new JScrollPane(jListFromTop2);
		builderS.append(spT2);
		
		builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_SEPARATOR_FIELD")));
		
		JScrollPane spB = new JScrollPane(jListFromBotton);
		builderS.append(spB);

		builder.append(builderS.getPanel());

		// An empty label first pushes ">" down, and a related gap follows it.
		ButtonStackBuilder builderB = new ButtonStackBuilder();
		builderB.addGridded(new JLabel());
		builderB.addGridded(ltorOne);

		builderB.addRelatedGap();

		// Placed at the builder's current cell, which after the source panel is the button column.
		builder.add(builderB.getPanel(), cc.xywh(builder.getColumn(), builder
				.getRow(), 1, 1, "fill, fill"));

		// Two steps move from the button column past the gap to the result column.
		builder.nextColumn();

		builder.nextColumn();

		builder.add(jmListOrder, cc.xywh(builder.getColumn(), builder.getRow(),
				1, 1, "fill, fill"));

		builder.appendRow("p");
		builder.nextRow();

		// Column 5 puts the min warning directly under the result list.
		builder.add(jlWarning, cc.xy(5, builder.getRow()));

		builder.nextRow();

		JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(okButton,
				cancelButton);
		// The OK/Cancel bar spans all columns in the last row.
		builder.append(bPanel, builder.getColumnCount());
		return builder.getPanel();
	}

	private void initComponents() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		pack();
	}

	/**
	 * Demo with 25 items in each source and four preselected items. It prints the result once the
	 * modal dialog closes.
	 */
	public static void main(String[] args) {
		
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
			JFrame jf = new JFrame();
			jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
			// fields V-02
			Map listForViewTop = new LinkedHashMap();
			for (int i = 0; i < 25; i++) {
				ViewValue vv = new ViewValue();
				vv.setValue(i+"dataValue dataValue dataValue");
				vv.setView(i+"dataView dataView dataView dataView");
				vv.setType("02");
				// Each entry is keyed by its value string, so repeated values would overwrite
				// earlier entries.
				listForViewTop.put(vv.getValue(), vv);
			}
			
			Map listForViewTop2 = new LinkedHashMap();
			for (int i = 0; i < 25; i++) {
				ViewValue vv = new ViewValue();
				vv.setValue(i+"dataValue2 dataValue ");
				vv.setView(i+"dataView2 dataView ");
				vv.setType("02");
				listForViewTop2.put(vv.getValue(), vv);
			}
			
			
			// separators V-01
			
			List listForViewBotton = new ArrayList();
			for (int i = 0; i < 25; i++) {
				ViewValue vv = new ViewValue();
				vv.setValue(i+"sepValue sepValue");
				vv.setView(i+"sepView sepView ");
				vv.setType("01");
				listForViewBotton.add(vv);
			}
			
			List selected = new ArrayList();
			for (int i = 0; i < 4; i++) {
			
				ViewValue vv = new ViewValue();
				vv.setType("01");
				
				if (i%2 ==0){
					vv.setValue(i+"dataValue");
					vv.setView(i+"dataView");
					
				}else{
					vv.setValue(i+"sepValue");
					vv.setView(i+"sepView");
				}
				selected.add(vv);
			}
			
			// Duplicates allowed, max 25 and min 0, so OK starts enabled.
			DriverLicenseUsaDialogEditorMuseo ed = new DriverLicenseUsaDialogEditorMuseo(
					jf, listForViewTop, listForViewTop2,listForViewBotton, selected, 25, 0 ,true);
			
			
			
			ed.pack();
			JUtil.locateOnScreenCenter(ed);
			// Blocks here until OK, Cancel or window close.
			ed.setVisible(true);
			
			List result = ed.getListTo();
			
			System.out.println("result: " +result);
			
			
			
			System.exit(1);
		} catch (HeadlessException ex) {
			ex.printStackTrace();
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		

		System.exit(1);
		
		

	}

	/**
	 * Bolds source items that the current result already contains, matched by equals through
	 * List.contains.
	 */
	class DriverFieldListCellRenderer implements ListCellRenderer {
		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

		Font boldLabelFont = new Font(defaultRenderer.getFont().getName(),
				Font.BOLD, defaultRenderer.getFont().getSize());

		public DriverFieldListCellRenderer() {
			
		}

		public Component getListCellRendererComponent(
				JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			// The delegate resets the font from the list on each call, so rows that no longer
			// match return to normal weight.
			JLabel renderer = (JLabel) defaultRenderer
					.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);

			// Fetched for every painted cell, so each row costs one contains scan over the result.
			List listTo = getListTo();

			if (listTo.contains(value)) {
				renderer.setFont(boldLabelFont);
			} else {
				// nothing to do
			}

			return renderer;
		}
	}
	
	/**
	 * Bolds result entries whose type is "02" (case-insensitive) and leaves the rest in the
	 * default font.
	 */
	class SelectedFieldListCellRenderer implements ListCellRenderer {
		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

		Font boldLabelFont = new Font(defaultRenderer.getFont().getName(),
				Font.BOLD, defaultRenderer.getFont().getSize());

		public SelectedFieldListCellRenderer() {
			
		}

		public Component getListCellRendererComponent(
				JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			JLabel renderer = (JLabel) defaultRenderer
					.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);

			
			// Requires every result entry to be a ViewValue with a non-null type, otherwise the
			// cast or equalsIgnoreCase throws.
			ViewValue vv = (ViewValue) value;
			if (vv.getType().equalsIgnoreCase("02")){
				renderer.setFont(boldLabelFont);
			} else {
				// nothing to do
			}

			return renderer;
		}
	}

}
