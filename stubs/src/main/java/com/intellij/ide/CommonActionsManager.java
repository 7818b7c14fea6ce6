// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import javax.swing.JComponent;

/** Stand-in: creates the common expand and collapse actions. */
public class CommonActionsManager {

	private static final CommonActionsManager INSTANCE = new CommonActionsManager();

	/** Returns the manager. */
	public static CommonActionsManager getInstance() {
		return INSTANCE;
	}

	/** Creates the action that expands all nodes when the expander allows it. */
	public AnAction createExpandAllAction(TreeExpander expander, JComponent component) {
		return new DumbAwareAction("Expand All") {
			@Override
			public void actionPerformed(AnActionEvent event) {
				if (expander.canExpand()) {
					expander.expandAll();
				}
			}
		};
	}

	/** Creates the action that collapses all nodes when the expander allows it. */
	public AnAction createCollapseAllAction(TreeExpander expander, JComponent component) {
		return new DumbAwareAction("Collapse All") {
			@Override
			public void actionPerformed(AnActionEvent event) {
				if (expander.canCollapse()) {
					expander.collapseAll();
				}
			}
		};
	}
}
