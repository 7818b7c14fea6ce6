/*
 * Opens the selected finding in a browser by wrapping it in an OpenFindingInBrowserTask. The task
 * goes to the task executor of the event's project-scoped service registry. No enablement check is
 * overridden, so the base class decides when the action is available.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.OpenFindingInBrowserTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

public class OpenFindingInBrowserAction extends SelectedItemActionBase<Finding> {

	public OpenFindingInBrowserAction() {
		super(OpenFindingInBrowserAction.class, Finding.class);
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		// The registry is looked up for each event, so the task uses the services of the project
		// the action was invoked from.
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(event.getProject());
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		taskExecutor.execute(new OpenFindingInBrowserTask(serviceRegistry, finding));
	}
}
