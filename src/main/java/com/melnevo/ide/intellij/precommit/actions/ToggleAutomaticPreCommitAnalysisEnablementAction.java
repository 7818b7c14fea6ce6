/*
 * Ties a toggle to the automatic pre-commit analysis flag in UiPreferences: isSelected reads the
 * flag and setSelected writes the state the user picked, so the action holds no state of its own.
 */
package com.melnevo.ide.intellij.precommit.actions;

import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.actions.UiPreferencesToggleActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

/**
 * Action that is invoked when the user decides to enable/disable
 * automatic pre-commit analysis.
 */
public class ToggleAutomaticPreCommitAnalysisEnablementAction extends UiPreferencesToggleActionBase {

	public ToggleAutomaticPreCommitAnalysisEnablementAction() {
		// Text and description are looked up by key in this class's message bundle, so renaming a
		// key needs a matching bundle entry.
		super(MessageBundles.getMessage(ToggleAutomaticPreCommitAnalysisEnablementAction.class, "ToggleAutomaticPreCommitAnalysisEnablementAction.text"),
				MessageBundles.getMessage(ToggleAutomaticPreCommitAnalysisEnablementAction.class, "ToggleAutomaticPreCommitAnalysisEnablementAction.description"),
				MelnevoIcons.Actions.ENABLE_AUTOMATIC_PRECOMMIT_ANALYSIS);
	}

	@Override
	protected boolean isSelected(UiPreferences uiPreferences) {
		return uiPreferences.isAutomaticPreCommitAnalysisEnabled();
	}

	@Override
	protected void setSelected(UiPreferences uiPreferences, boolean newStateIsSelected) {
		uiPreferences.setAutomaticPreCommitAnalysisEnabled(newStateIsSelected);
	}

}
