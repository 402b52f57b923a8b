/*
 * Shows an ordered list of items in a scrolling JList, with a toolbar of up, down and remove
 * buttons above it and a bracketed item count below. The panel listens to its own list's selection
 * to enable or disable the up and down buttons, and the inner listener classes reorder or delete
 * items through the shared listModel field. The two bulk add methods build a fresh model capped by
 * max and install it on the list, then re-read listModel from the list so later button actions
 * work on the displayed items. getOrdered returns the current order as a new list.
 */
package legacy.smart.swing.component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.smart.swing.util.LResAction;

import org.apache.commons.lang.ArrayUtils;

public class JmListOrder extends JPanel implements ListSelectionListener
{
	private JList				jlist;

	/**
	 * Kept pointing at the model installed on jlist; every method that installs a new model
	 * reassigns this field right after, and the listeners read and edit it directly.
	 */
	private DefaultListModel	listModel;

	private int					min			= 0;

	/**
	 * Item cap read only by addListOnSelected and addList when they rebuild the model; the
	 * constructor and add(Object) add items without checking it.
	 */
	private int					max			= 4;

	private static final String	upString	= "Up";

	private static final String	downString	= "Down";

	private static final String	removeString	= "Remove";

	private JButton				upButton;

	private JButton				downButton;

	private JButton				removeButton;

	/**
	 * Shows the item count in brackets, such as [3], and is updated by refreshCount after each add
	 * or remove made through this class.
	 */
	private JLabel				jlCount	  = new JLabel();

	private boolean				unique		= false;

	public JmListOrder()
	{
		this(new ArrayList());
	}

	public JmListOrder(List listToAdd)
	{
		super(new BorderLayout());

		// A null list is treated as empty, so the panel starts with no items.
		if (listToAdd == null) listToAdd = new ArrayList();

		listModel = new DefaultListModel();
		for (int i = 0; i < listToAdd.size(); i++)
			listModel.addElement(listToAdd.get(i));

		jlist = new JList(listModel);
		jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jlist.setSelectedIndex(0);
		jlist.addListSelectionListener(this);
		jlist.setVisibleRowCount(listToAdd.size());
		JScrollPane listScrollPane = new JScrollPane(jlist);

		jlist.setBorder(null);
		listScrollPane.setBorder(null);

		upButton = LResAction.getJButtonToolBar("up.gif");
		upButton.setPreferredSize(new Dimension(20, 20));
		UpListener upListener = new UpListener(upButton);
		upButton.setActionCommand(upString);
		upButton.addActionListener(upListener);
		upButton.setEnabled(true);

		downButton = LResAction.getJButtonToolBar("down.gif");
		downButton.setPreferredSize(new Dimension(20, 20));
		downButton.setActionCommand(downString);
		downButton.addActionListener(new DownListener());

		removeButton = LResAction.getJButtonToolBar("delete_edit.gif");
		removeButton.setPreferredSize(new Dimension(20, 20));
		removeButton.setActionCommand(removeString);
		removeButton.addActionListener(new RemoveListener());

		JToolBar jtoolBar = new JToolBar();
		jtoolBar.add(upButton);
		jtoolBar.add(downButton);
		jtoolBar.add(removeButton);
		jtoolBar.setBorder(null);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(jtoolBar, BorderLayout.NORTH);
		panel.add(listScrollPane, BorderLayout.CENTER);
		panel.add(jlCount, BorderLayout.SOUTH);
		panel.setPreferredSize(new Dimension(20, 200));

		add(panel, BorderLayout.CENTER);

		// Sets the initial enabled state of the up and down buttons from the selection made above;
		// valueChanged never reads its event, so null is accepted, and it must run after the
		// buttons exist because it uses them.
		valueChanged(null);

		refreshCount();
	}

	public JList getJList()
	{
		return jlist;
	}

	public void addListSelectionListener(ListSelectionListener listener)
	{
		jlist.addListSelectionListener(listener);
	}

	private void refreshCount()
	{
		jlCount.setText("[" + listModel.size() + "]");
	}

	public List getOrdered()
	{
		List list = new ArrayList();
		for (int i = 0; i < listModel.size(); i++)
			list.add(listModel.get(i));
		return list;
	}

	/**
	 * Returns the total number of items in the model, not the number of selected rows.
	 */
	public int getSelectedNum()
	{
		return listModel.getSize();
	}

	public void add(Object o)
	{
		listModel.addElement(o);
		refreshCount();
	}

	/**
	 * Inserts the given items in order right after the first selected row, keeps only the first
	 * max items, and selects the row of the last inserted item. Example with [A,B,C], B selected
	 * at index 1, listToAdd [X,Y] and max 4: X goes to index 2 and Y to index 3, giving
	 * [A,B,X,Y,C]; C is then dropped and row 3 is selected.
	 */
	public void addListOnSelected(List listToAdd)
	{
		int indexSelected = jlist.getSelectedIndex();
		// With nothing selected, insertion starts after the last row so items are appended; on an
		// empty list this gives -1 and the first item goes to index 0.
		if (indexSelected == -1) indexSelected = jlist.getModel().getSize() - 1;

		if (listToAdd == null) listToAdd = new ArrayList();

		int tSize = listModel.size() + listToAdd.size() + 3;
		List arrayTemp = new ArrayList(tSize);
		int i = 0;
		for (i = 0; i < listModel.size(); i++)
		{
			arrayTemp.add(listModel.get(i));
		}
		for (i = 0; i < listToAdd.size(); i++)
		{
			Object o = listToAdd.get(i);
			if ((indexSelected + 1) > arrayTemp.size())
			{
				arrayTemp.add(o);
			}
			else
			{
				arrayTemp.add(indexSelected + 1, o);
				// Advancing the insertion point puts each next item after the previous one, so
				// listToAdd keeps its own order.
				indexSelected++;
			}
		}

		DefaultListModel newListModel = new DefaultListModel();
		int count = 0;
		// The count++ < max test stops the copy after max items, so anything past that position,
		// inserted items included, is dropped.
		for (i = 0; i < arrayTemp.size() && (count++) < max; i++)
		{
			newListModel.addElement(arrayTemp.get(i));
		}

		jlist.setModel(newListModel);
		listModel = (DefaultListModel) jlist.getModel();

		int s = listToAdd.size();
		if (s > newListModel.size()) s = newListModel.size();

		jlist.addSelectionInterval(indexSelected, indexSelected);
		jlist.ensureIndexIsVisible(indexSelected);

		refreshCount();
	}

	/**
	 * Appends the items at the end and, once the total reaches max, removes the item at the front
	 * for each further one, so the newest items win. Example with max 4, [A,B,C] and listToAdd
	 * [X,Y]: copying leaves count at 3, X is added as count becomes 4, then Y finds count 4 >=
	 * max, so A is removed, giving [B,C,X,Y].
	 */
	public void addList(List listToAdd)
	{
		if (listToAdd == null) listToAdd = new ArrayList();

		DefaultListModel newListModel = new DefaultListModel();
		int count = 0;
		for (int i = 0; i < listModel.size() && (count++) < max; i++)
		{
			newListModel.addElement(listModel.get(i));
		}

		for (int i = 0; i < listToAdd.size(); i++)
		{
			if ((count++) >= max) newListModel.remove(0);
			newListModel.addElement(listToAdd.get(i));
		}
		jlist.setModel(newListModel);
		listModel = (DefaultListModel) jlist.getModel();

		int s = listToAdd.size();
		if (s > newListModel.size()) s = newListModel.size();

		// Selects the rows holding the added items, counting s rows back from the end; s is capped
		// at the model size so the start index is not negative.
		jlist.addSelectionInterval(newListModel.size() - s, newListModel.size());

		jlist.ensureIndexIsVisible(newListModel.size() - 1);

		refreshCount();
	}

	/**
	 * Copies every unselected row into a scratch model, then empties the live model and refills it
	 * from the copy, so the same model object stays installed on jlist and no row is selected
	 * afterwards.
	 */
	public void removeSelected()
	{
		
		DefaultListModel newListModel = new DefaultListModel();
		int[] rows = jlist.getSelectedIndices();
		listModel = (DefaultListModel) jlist.getModel();
		for (int i = 0; i < listModel.size(); i++)
		{
			if (!ArrayUtils.contains(rows, i))
			{
				newListModel.addElement(listModel.getElementAt(i));
			}
		}
		jlist.clearSelection();
		listModel.removeAllElements();
		for (int i = 0; i < newListModel.size(); i++)
		{
			listModel.addElement(newListModel.getElementAt(i));
		}
		
		refreshCount();
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	//Listens to the button removeString.
	class RemoveListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			removeSelected();
		}
	}

	//Listens to the button downString.
	class DownListener implements ActionListener
	{
		/**
		 * Moves the first selected item one row down by removing it and reinserting it one index
		 * later; valueChanged keeps this button disabled when nothing is selected or that row is
		 * already last.
		 */
		public void actionPerformed(ActionEvent e)
		{
			int index = jlist.getSelectedIndex();
			if (index < jlist.getModel().getSize() - 1)
			{
				Object o = listModel.remove(index);
				index++;
				listModel.add(index, o);
			}
			// Resetting the selection to just the moved row collapses any multi-row selection and
			// fires valueChanged, which updates both buttons for the new position.
			jlist.setSelectedIndex(index);
			jlist.ensureIndexIsVisible(index);
		}
	}

	//Listens to the button upString.
	class UpListener implements ActionListener, DocumentListener
	{
		private boolean	alreadyEnabled	= false;

		private JButton	button;

		public UpListener(JButton button)
		{
			this.button = button;
		}

		//Required by ActionListener.
		public void actionPerformed(ActionEvent e)
		{
			// Example: with [A,B,C] and row 2 selected, C is removed and reinserted at index 1,
			// giving [A,C,B] with row 1 selected; row 0 is never moved.
			int index = jlist.getSelectedIndex();
			if (0 < index && index < jlist.getModel().getSize())
			{
				Object o = listModel.remove(index);
				index--;
				listModel.add(index, o);
			}
			jlist.setSelectedIndex(index);
			jlist.ensureIndexIsVisible(index);
		}

		//Return true if the list contain the text
		protected boolean alreadyInList(String name)
		{
			if (listModel.contains(name)) { return true; }
			return false;
		}

		//Required by DocumentListener.
		public void insertUpdate(DocumentEvent e)
		{

		}

		//Required by DocumentListener.
		public void removeUpdate(DocumentEvent e)
		{

		}

		//Required by DocumentListener.
		public void changedUpdate(DocumentEvent e)
		{

		}
	}

	//This method is required by ListSelectionListener.
	public void valueChanged(ListSelectionEvent e)
	{
		// With no selection getMinSelectionIndex returns -1, which disables both buttons;
		// otherwise up needs the first selected row below the top, and down needs it above the
		// last row.
		int indexMin = jlist.getMinSelectionIndex();
		int size = jlist.getModel().getSize();

		upButton.setEnabled(indexMin > 0);
		downButton.setEnabled(indexMin >= 0 && indexMin < jlist.getModel().getSize() - 1);
	}

	public int getMin()
	{
		return min;
	}

	public void setMin(int min)
	{
		this.min = min;
	}

	public int getMax()
	{
		return max;
	}

	public void setMax(int max)
	{
		this.max = max;
	}
}
