// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

/** Stand-in: a tool window of the IDE. */
public interface ToolWindow {

	/** Returns the title. */
	String getTitle();

	/** Returns the manager of the window's contents. */
	ContentManager getContentManager();

	/** Returns the window's component. */
	JComponent getComponent();
}
