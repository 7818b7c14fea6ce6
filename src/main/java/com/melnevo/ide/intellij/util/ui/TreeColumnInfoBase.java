package com.melnevo.ide.intellij.util.ui;

import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.ui.ColumnInfo;

import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Base of the tree column of a tree table: its values are the tree nodes, drawn by the subclass's tree cell renderer
 * with the node's expansion state.
 */
public abstract class TreeColumnInfoBase extends ColumnInfo<Object, Object> {

	/** The renderer of the nodes, created on first use. */
	private TreeCellRenderer treeCellRenderer;

	/** Constructor. */
	protected TreeColumnInfoBase(String name) {
		super(name);
	}

	@Override
	public Object valueOf(Object node) {
		return node;
	}

	@Override
	public TableCellRenderer getRenderer(Object node) {
		if (treeCellRenderer == null) {
			treeCellRenderer = createTreeCellRenderer();
		}
		return (table, value, isSelected, hasFocus, row, column) -> {
			JTree tree = ((TreeTable) table).getTree();
			TreePath path = tree.getPathForRow(row);
			boolean leaf = path == null || tree.getModel().isLeaf(path.getLastPathComponent());
			return treeCellRenderer.getTreeCellRendererComponent(tree, value, isSelected, tree.isExpanded(row), leaf,
					row, hasFocus);
		};
	}

	/** Creates the renderer of the tree nodes. */
	protected abstract TreeCellRenderer createTreeCellRenderer();
}
