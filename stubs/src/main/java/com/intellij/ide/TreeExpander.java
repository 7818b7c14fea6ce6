// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide;

/** Stand-in: expands and collapses a tree view. */
public interface TreeExpander {

	/** Expands all nodes. */
	void expandAll();

	/** Returns whether expanding is possible now. */
	boolean canExpand();

	/** Collapses all nodes. */
	void collapseAll();

	/** Returns whether collapsing is possible now. */
	boolean canCollapse();
}
