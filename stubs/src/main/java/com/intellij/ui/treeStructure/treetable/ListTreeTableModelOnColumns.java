// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** Stand-in: the model of a tree table: a tree of nodes and the columns that show them. */
public class ListTreeTableModelOnColumns extends DefaultTreeModel {

	private static final long serialVersionUID = 1L;

	private final ColumnInfo[] columns;

	/** Constructor. */
	public ListTreeTableModelOnColumns(TreeNode root, ColumnInfo[] columns) {
		super(root);
		this.columns = columns;
	}

	/** Returns the columns. */
	public ColumnInfo[] getColumnInfos() {
		return columns;
	}
}
