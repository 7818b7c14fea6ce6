// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

/** Stand-in: the invocation of an action: the input event, the data context, the place and the presentation. */
public class AnActionEvent {

	private final InputEvent inputEvent;
	private final DataContext dataContext;
	private final String place;
	private final Presentation presentation;
	private final ActionManager actionManager;
	private final int modifiers;

	/** Constructor. */
	public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
			ActionManager actionManager, int modifiers) {
		this.inputEvent = inputEvent;
		this.dataContext = dataContext;
		this.place = place;
		this.presentation = presentation;
		this.actionManager = actionManager;
		this.modifiers = modifiers;
	}

	/** Creates the event for the action, with a copy of its template presentation. */
	public static AnActionEvent createFromAnAction(AnAction action, InputEvent inputEvent, String place,
			DataContext dataContext) {
		Presentation presentation = new Presentation();
		presentation.copyFrom(action.getTemplatePresentation());
		return new AnActionEvent(inputEvent, dataContext, place, presentation, ActionManager.getInstance(),
				inputEvent == null ? 0 : inputEvent.getModifiersEx());
	}

	/** Returns the project of the data context, or null. */
	public Project getProject() {
		return CommonDataKeys.PROJECT.getData(dataContext);
	}

	/** Returns the data of the key, or null. */
	public <T> T getData(DataKey<T> key) {
		return key.getData(dataContext);
	}

	/** Returns the data context. */
	public DataContext getDataContext() {
		return dataContext;
	}

	/** Returns the input event, or null. */
	public InputEvent getInputEvent() {
		return inputEvent;
	}

	/** Returns the place the action was invoked at. */
	public String getPlace() {
		return place;
	}

	/** Returns the presentation. */
	public Presentation getPresentation() {
		return presentation;
	}

	/** Returns the action manager. */
	public ActionManager getActionManager() {
		return actionManager;
	}

	/** Returns the modifier keys. */
	public int getModifiers() {
		return modifiers;
	}
}
