// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

/** Stand-in: a toolbar of actions, whose data context comes from its target component. */
public class ActionToolbar {

	private final JComponent component;
	private JComponent targetComponent;

	/** Constructor. */
	ActionToolbar(JComponent component) {
		this.component = component;
	}

	/** Sets the component whose data the actions work on. */
	public void setTargetComponent(JComponent targetComponent) {
		this.targetComponent = targetComponent;
	}

	/** Returns the component whose data the actions work on, else the toolbar itself. */
	public JComponent getTargetComponent() {
		return targetComponent == null ? component : targetComponent;
	}

	/** Returns the Swing toolbar. */
	public JComponent getComponent() {
		return component;
	}
}
