// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide;

import com.intellij.util.ui.tree.TreeUtil;

import javax.swing.JTree;

/** Stand-in: expands and collapses all rows of a tree. */
public class DefaultTreeExpander implements TreeExpander {

	private final JTree tree;

	/** Constructor. */
	public DefaultTreeExpander(JTree tree) {
		this.tree = tree;
	}

	@Override
	public void expandAll() {
		TreeUtil.expandAll(tree);
	}

	@Override
	public boolean canExpand() {
		return tree.isShowing();
	}

	@Override
	public void collapseAll() {
		for (int row = tree.getRowCount() - 1; row >= 0; row--) {
			tree.collapseRow(row);
		}
	}

	@Override
	public boolean canCollapse() {
		return tree.isShowing();
	}
}
