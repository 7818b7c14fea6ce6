// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in: an action group with a list of children. */
public class DefaultActionGroup extends ActionGroup {

	private final List<AnAction> children = new CopyOnWriteArrayList<>();

	/** Constructor. */
	public DefaultActionGroup() {
		super();
	}

	/** Constructor. */
	public DefaultActionGroup(String name, boolean popup) {
		super(name, popup);
	}

	/** Adds the action. */
	public void add(AnAction action) {
		children.add(action);
	}

	/** Adds the action. */
	public void add(AnAction action, ActionManager actionManager) {
		add(action);
	}

	/** Adds the action. */
	public void addAction(AnAction action) {
		add(action);
	}

	/** Adds a separator. */
	public void addSeparator() {
		add(Separator.getInstance());
	}

	@Override
	public AnAction[] getChildren(AnActionEvent event) {
		return children.toArray(new AnAction[0]);
	}
}
