/*
 * Binds a toggle button to one flag of the project's UiPreferences service: subclasses read and
 * write the flag, and this base looks up the service from the event's project on every call.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.intellij.UiPreferences;

import javax.swing.Icon;

/** Toggle action for a flag of the project's {@link UiPreferences}. */
public abstract class UiPreferencesToggleActionBase extends ToggleAction implements DumbAware {

	/** Constructor. */
	protected UiPreferencesToggleActionBase(String text, String description, Icon icon) {
		super(text, description, icon);
	}

	@Override
	public boolean isSelected(AnActionEvent event) {
		Project project = event.getProject();
		// Without a project the toggle shows as unselected, and setSelected then ignores the
		// click.
		return project != null && isSelected(project.getService(UiPreferences.class));
	}

	@Override
	public void setSelected(AnActionEvent event, boolean state) {
		Project project = event.getProject();
		if (project != null) {
			setSelected(project.getService(UiPreferences.class), state);
		}
	}

	/** Returns whether the flag is set. */
	protected abstract boolean isSelected(UiPreferences uiPreferences);

	/** Sets the flag. */
	protected abstract void setSelected(UiPreferences uiPreferences, boolean newStateIsSelected);
}
