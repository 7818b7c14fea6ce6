// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Stand-in: a Swing tool window that shows its contents and keeps its gear menu actions. */
public class ToolWindowEx implements ToolWindow {

	private final String title;
	private final JPanel component = new JPanel(new BorderLayout());
	private final ContentManager contentManager = new ContentManager(component);
	private ActionGroup additionalGearActions;

	/** Constructor. */
	public ToolWindowEx(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public ContentManager getContentManager() {
		return contentManager;
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	/** Sets the actions of the gear menu. */
	public void setAdditionalGearActions(ActionGroup actions) {
		additionalGearActions = actions;
	}

	/** Returns the actions of the gear menu, or null. */
	public ActionGroup getAdditionalGearActions() {
		return additionalGearActions;
	}
}
