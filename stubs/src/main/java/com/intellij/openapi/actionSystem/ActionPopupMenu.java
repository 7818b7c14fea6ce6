// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;

/** Stand-in: a popup menu of actions. */
public class ActionPopupMenu {

	private final JPopupMenu component;

	/** Constructor. */
	ActionPopupMenu(JPopupMenu component) {
		this.component = component;
	}

	/** Returns the Swing menu. */
	public JPopupMenu getComponent() {
		return component;
	}
}
