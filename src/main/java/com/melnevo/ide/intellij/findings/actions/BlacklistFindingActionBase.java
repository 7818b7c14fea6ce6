/*
 * Lets the user blacklist the selected finding under the type given at construction. The action is
 * enabled only when the finding has a base branch. Performing it asks for a rationale in a modal
 * dialog that uses the configured title. On OK it hands a BlacklistFindingTask to the task
 * executor of the event's project-scoped service registry.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.DialogBuilder;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.BlacklistFindingTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.JLabel;
import javax.swing.JTextField;

import com.melnevo.index.blacklisting.EFindingBlacklistType;

public class BlacklistFindingActionBase extends SelectedItemActionBase<Finding> {

	private final String dialogTitle;
	private final EFindingBlacklistType type;

	public BlacklistFindingActionBase(String dialogTitle, EFindingBlacklistType type, Class<?> caller) {
		super(caller, Finding.class);
		this.dialogTitle = dialogTitle;
		this.type = type;
	}

	@Override
	protected boolean isActionEnabled(Finding finding) {
		// Findings without a base branch can't be blacklisted here, so the action is disabled for
		// them.
		return finding.getBaseBranch().isPresent();
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		JTextField rationaleTextField = new JTextField();
		// A 40-column field leaves room for a one-line rationale; the dialog focuses it so the
		// user can type at once.
		rationaleTextField.setColumns(40);

		DialogBuilder builder = new DialogBuilder();
		builder.setTitle(dialogTitle);
		builder.setNorthPanel(new JLabel(MessageBundles
				.getMessage(BlacklistFindingActionBase.class, "BlacklistFindingActionBase.rationaleLabel.text")))
				.setCenterPanel(rationaleTextField);
		builder.setPreferredFocusComponent(rationaleTextField);
		builder.addOkAction();
		builder.addCancelAction();
		// show() blocks until the dialog closes and returns its exit code. 0 is the OK exit code,
		// so Cancel or closing the window sends no task.
		int choice = builder.show();
		if (choice == 0) {
			// The rationale is passed on unchecked, so an empty field still blacklists the
			// finding.
			String rationale = rationaleTextField.getText();

			IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(event.getProject());
			ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
			taskExecutor.execute(new BlacklistFindingTask(serviceRegistry, finding, rationale, type));
		}
	}
}
