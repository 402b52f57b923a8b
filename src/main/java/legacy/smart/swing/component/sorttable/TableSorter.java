/*
 * Presents a TableModel's rows in sorted order without copying data. viewToModel maps each shown
 * row to a model row, and every row getter and setter goes through it, while columns pass through
 * unchanged. Header clicks change the sort keys, and both a key change and any change in the
 * wrapped model discard the mapping. getViewToModel then rebuilds it on the next access. Sorting
 * and arrows only appear after setTableHeader has been called.
 */
package legacy.smart.swing.component.sorttable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sorted view of a TableModel. A click on a column header sorts by that column (ascending,
 * descending, unsorted in turn); a Control-click adds the column as a further sort key.
 * modelIndex(int) maps a row of this model back to the row of the wrapped model.
 */
public class TableSorter extends AbstractTableModel {

	private static final int DESCENDING = -1;

	private static final int NOT_SORTED = 0;

	private static final int ASCENDING = 1;

	private final TableModel tableModel;

	/** Sort keys in priority order: {model column, direction}. */
	private final List<int[]> sortingColumns = new ArrayList<int[]>();

	/** View row to model row; null when it must be rebuilt. */
	private Integer[] viewToModel;

	public TableSorter(TableModel tableModel) {
		this.tableModel = tableModel;
		// Every change of the wrapped model drops the mapping, since rows may have been added,
		// removed or edited.
		tableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				viewToModel = null;
				// A structure change (HEADER_ROW) may remove the sorted columns, so the keys are
				// cleared and the event is passed on as it came.
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					sortingColumns.clear();
					fireTableChanged(e);
				} else if (sortingColumns.isEmpty()) {
					// unsorted: rows of both models are the same
					fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(),
							e.getColumn(), e.getType()));
				} else {
					// With sort keys, changed rows may move anywhere in the view, so only a full
					// data change is announced.
					fireTableDataChanged();
				}
			}
		});
	}

	public void setTableHeader(JTableHeader tableHeader) {
		// The existing default renderer is wrapped, so the header keeps its look and only gains
		// the arrow icon.
		final TableCellRenderer renderer = tableHeader.getDefaultRenderer();
		tableHeader.setDefaultRenderer(new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					// Keys are stored by model column, so the view column is converted; the arrow
					// stays with its column when columns are dragged.
					int direction = getDirection(table.convertColumnIndexToModel(column));
					((JLabel) c).setHorizontalTextPosition(JLabel.LEFT);
					((JLabel) c).setIcon(direction == NOT_SORTED ? null : new Arrow(direction == DESCENDING));
				}
				return c;
			}
		});
		tableHeader.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JTableHeader h = (JTableHeader) e.getSource();
				TableColumnModel columnModel = h.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				if (viewColumn < 0) {
					return;
				}
				int column = columnModel.getColumn(viewColumn).getModelIndex();
				// The direction is read before the keys are cleared, so a plain click on the only
				// sorted column still advances its cycle, while a click on an unsorted column
				// starts at ascending.
				int direction = getDirection(column);
				if (!e.isControlDown()) {
					sortingColumns.clear();
				}
				// The column is taken out and, if it is still sorted, added again at the end, so
				// with Control held a clicked column becomes the lowest-priority key.
				removeSortingColumn(column);
				// unsorted -> ascending -> descending -> unsorted
				int next = direction == NOT_SORTED ? ASCENDING : direction == ASCENDING ? DESCENDING : NOT_SORTED;
				if (next != NOT_SORTED) {
					sortingColumns.add(new int[] { column, next });
				}
				viewToModel = null;
				fireTableDataChanged();
				h.repaint();
			}
		});
	}

	/**
	 * @return the row of the wrapped model shown at viewIndex
	 */
	public int modelIndex(int viewIndex) {
		// A view row outside 0 to getRowCount() - 1 throws ArrayIndexOutOfBoundsException.
		return getViewToModel()[viewIndex];
	}

	private int getDirection(int column) {
		for (int[] key : sortingColumns) {
			if (key[0] == column) {
				return key[1];
			}
		}
		return NOT_SORTED;
	}

	private void removeSortingColumn(int column) {
		for (int i = sortingColumns.size() - 1; i >= 0; i--) {
			if (sortingColumns.get(i)[0] == column) {
				sortingColumns.remove(i);
			}
		}
	}

	private Integer[] getViewToModel() {
		if (viewToModel == null) {
			int n = tableModel.getRowCount();
			Integer[] rows = new Integer[n];
			for (int i = 0; i < n; i++) {
				rows[i] = i;
			}
			// Starts from the model order; without keys that order is kept, so modelIndex(i) == i.
			if (!sortingColumns.isEmpty()) {
				Arrays.sort(rows, new Comparator<Integer>() {
					public int compare(Integer r1, Integer r2) {
						for (int[] key : sortingColumns) {
							// Keys are tried in priority order, and the first non-zero comparison
							// decides. Example: keys {2, ASCENDING}, {0, DESCENDING} order rows by
							// column 2 and, where column 2 is equal, by column 0 from high to low.
							int c = compareValues(tableModel.getValueAt(r1, key[0]), tableModel.getValueAt(r2, key[0]));
							if (c != 0) {
								return key[1] == DESCENDING ? -c : c;
							}
						}
						// Rows that are equal on every key keep their model order.
						return r1 - r2;
					}
				});
			}
			viewToModel = rows;
		}
		return viewToModel;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object o1, Object o2) {
		// null sorts before any value when the order is ascending.
		if (o1 == null || o2 == null) {
			return o1 == o2 ? 0 : o1 == null ? -1 : 1;
		}
		// Same-class Comparable values use their own order; mixed classes fall back to text, e.g.
		// Integer 10 comes before String "9" because "10" < "9".
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
			return ((Comparable) o1).compareTo(o2);
		}
		return o1.toString().compareTo(o2.toString());
	}

	public int getRowCount() {
		return tableModel.getRowCount();
	}

	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		return tableModel.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return tableModel.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object aValue, int row, int column) {
		tableModel.setValueAt(aValue, modelIndex(row), column);
	}

	/** Small triangle in the header of a sorted column. */
	private static class Arrow implements Icon {

		private final boolean descending;

		Arrow(boolean descending) {
			this.descending = descending;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(c == null ? Color.GRAY : c.getForeground());
			int[] xs = { x, x + 8, x + 4 };
			// Descending draws a triangle pointing down (base at y+2, tip at y+7) and ascending
			// one pointing up; the triangle is 8 pixels wide inside the 9-pixel icon.
			int[] ys = descending ? new int[] { y + 2, y + 2, y + 7 } : new int[] { y + 7, y + 7, y + 2 };
			g.fillPolygon(xs, ys, 3);
		}

		public int getIconWidth() {
			return 9;
		}

		public int getIconHeight() {
			return 9;
		}
	}
}
