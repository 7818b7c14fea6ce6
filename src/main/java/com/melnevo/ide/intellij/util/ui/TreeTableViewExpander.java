package com.melnevo.ide.intellij.util.ui;

import com.intellij.ide.DefaultTreeExpander;
import com.intellij.ui.dualView.TreeTableView;

/**
 * A DefaultTreeExpander which checks if the tree is visible when asked if it can expand or
 * collapse.
 */
public class TreeTableViewExpander extends DefaultTreeExpander {

	private final TreeTableView treeTable;

	public TreeTableViewExpander(TreeTableView treeTable) {
		super(treeTable.getTree());
		this.treeTable = treeTable;
	}

	/**
	 * Expanding and collapsing are offered only while the table is on screen, so actions do
	 * nothing for a hidden tool window.
	 */
	@Override
	public boolean canExpand() {
		return treeTable.isShowing();
	}

	@Override
	public boolean canCollapse() {
		return treeTable.isShowing();
	}
}
