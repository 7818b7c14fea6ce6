// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Stand-in: a table whose rows are the visible rows of a tree (the root hidden) and whose columns come from the
 * model's column infos. A click into the first column expands or collapses the row's node.
 */
public class TreeTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final JTree tree;
	private final ListTreeTableModelOnColumns treeTableModel;

	/** Constructor. */
	public TreeTable(ListTreeTableModelOnColumns treeTableModel) {
		this.treeTableModel = treeTableModel;
		tree = new JTree(treeTableModel);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		AbstractTableModel tableModel = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return tree.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return treeTableModel.getColumnInfos().length;
			}

			@Override
			public String getColumnName(int column) {
				return treeTableModel.getColumnInfos()[column].getName();
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object getValueAt(int row, int column) {
				return treeTableModel.getColumnInfos()[column].valueOf(getNode(row));
			}
		};
		setModel(tableModel);
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				tableModel.fireTableDataChanged();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				tableModel.fireTableDataChanged();
			}
		});
		treeTableModel.addTreeModelListener(new TreeModelListener() {
			@Override
			public void treeNodesChanged(TreeModelEvent event) {
				tableModel.fireTableDataChanged();
			}

			@Override
			public void treeNodesInserted(TreeModelEvent event) {
				tableModel.fireTableDataChanged();
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent event) {
				tableModel.fireTableDataChanged();
			}

			@Override
			public void treeStructureChanged(TreeModelEvent event) {
				tableModel.fireTableDataChanged();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				int row = rowAtPoint(event.getPoint());
				if (event.getClickCount() == 1 && row >= 0 && convertColumnIndexToModel(columnAtPoint(event.getPoint())) == 0) {
					if (tree.isExpanded(row)) {
						tree.collapseRow(row);
					} else {
						tree.expandRow(row);
					}
				}
			}
		});
	}

	/** Returns the tree of the first column. */
	public JTree getTree() {
		return tree;
	}

	/** Returns the node shown in the row, or null. */
	protected Object getNode(int row) {
		TreePath path = tree.getPathForRow(row);
		return path == null ? null : path.getLastPathComponent();
	}

	@SuppressWarnings("unchecked")
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		ColumnInfo<Object, ?> columnInfo = treeTableModel.getColumnInfos()[convertColumnIndexToModel(column)];
		TableCellRenderer renderer = columnInfo.getRenderer(getNode(row));
		return renderer == null ? super.getCellRenderer(row, column) : renderer;
	}
}
