// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

/** Stand-in: an action that may run while the IDE indexes. */
public abstract class DumbAwareAction extends AnAction implements DumbAware {

	/** Constructor. */
	protected DumbAwareAction(String text) {
		super(text);
	}

	/** Constructor. */
	protected DumbAwareAction(String text, String description, Icon icon) {
		super(text, description, icon);
	}
}
