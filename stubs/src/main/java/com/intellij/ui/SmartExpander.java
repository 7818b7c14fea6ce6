// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/** Stand-in: collapses the expanded descendants of a node that is collapsed. */
public class SmartExpander {

	/** Installs the behaviour on the tree. */
	public static void installOn(JTree tree) {
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				// expanding keeps the descendants' state
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				TreePath path = event.getPath();
				Object node = path.getLastPathComponent();
				for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
					tree.collapsePath(path.pathByAddingChild(tree.getModel().getChild(node, i)));
				}
			}
		});
	}
}
