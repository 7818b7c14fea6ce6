// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** Stand-in: an action of the IDE with a template presentation that each event's presentation starts from. */
public abstract class AnAction {

	private final Presentation templatePresentation = new Presentation();

	/** Constructor. */
	protected AnAction() {
		this(null, null, null);
	}

	/** Constructor. */
	protected AnAction(String text) {
		this(text, null, null);
	}

	/** Constructor. */
	protected AnAction(String text, String description, Icon icon) {
		templatePresentation.setText(text);
		templatePresentation.setDescription(description);
		templatePresentation.setIcon(icon);
	}

	/** Returns the presentation that event presentations are copied from. */
	public Presentation getTemplatePresentation() {
		return templatePresentation;
	}

	/** Copies the template presentation of the other action. */
	public void copyFrom(AnAction other) {
		templatePresentation.copyFrom(other.templatePresentation);
	}

	/** Updates the event's presentation for the current context; by default it keeps the template's settings. */
	public void update(AnActionEvent event) {
		event.getPresentation().copyFrom(templatePresentation);
	}

	/** Performs the action. */
	public abstract void actionPerformed(AnActionEvent event);

	@Override
	public String toString() {
		return String.valueOf(templatePresentation.getText());
	}
}
