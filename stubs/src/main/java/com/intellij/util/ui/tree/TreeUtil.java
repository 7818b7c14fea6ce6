// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.ui.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** Stand-in: tree utilities. */
public class TreeUtil {

	/** Expands all rows of the tree. */
	public static void expandAll(JTree tree) {
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	/** Sorts the children of every node of the model with the comparator. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sort(DefaultTreeModel model, Comparator comparator) {
		sort((TreeNode) model.getRoot(), comparator);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void sort(TreeNode node, Comparator comparator) {
		if (!(node instanceof DefaultMutableTreeNode mutableNode)) {
			return;
		}
		List<DefaultMutableTreeNode> children = new ArrayList<>();
		for (int i = 0; i < mutableNode.getChildCount(); i++) {
			children.add((DefaultMutableTreeNode) mutableNode.getChildAt(i));
		}
		children.sort(comparator);
		mutableNode.removeAllChildren();
		for (DefaultMutableTreeNode child : children) {
			mutableNode.add(child);
			sort(child, comparator);
		}
	}
}
