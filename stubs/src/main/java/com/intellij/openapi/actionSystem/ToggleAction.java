// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** Stand-in: an action that switches a state on and off. */
public abstract class ToggleAction extends AnAction {

	/** Constructor. */
	protected ToggleAction(String text) {
		super(text);
	}

	/** Constructor. */
	protected ToggleAction(String text, String description, Icon icon) {
		super(text, description, icon);
	}

	/** Returns whether the state is on. */
	public abstract boolean isSelected(AnActionEvent event);

	/** Switches the state. */
	public abstract void setSelected(AnActionEvent event, boolean state);

	@Override
	public void actionPerformed(AnActionEvent event) {
		setSelected(event, !isSelected(event));
	}
}
