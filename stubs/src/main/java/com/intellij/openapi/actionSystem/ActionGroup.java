// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

/** Stand-in: a group of actions, shown inline or as a popup (submenu). */
public abstract class ActionGroup extends AnAction {

	private boolean popup;

	/** Constructor. */
	protected ActionGroup() {
		super();
	}

	/** Constructor. */
	protected ActionGroup(String name, boolean popup) {
		super(name);
		this.popup = popup;
	}

	/** Returns whether the group is shown as a popup. */
	public boolean isPopup() {
		return popup;
	}

	/** Sets whether the group is shown as a popup. */
	public void setPopup(boolean popup) {
		this.popup = popup;
	}

	/** Returns the actions of the group. */
	public abstract AnAction[] getChildren(AnActionEvent event);

	/** Groups do nothing when performed; their children do. */
	@Override
	public void actionPerformed(AnActionEvent event) {
		throw new IllegalStateException("Action groups are not performed: " + this);
	}
}
