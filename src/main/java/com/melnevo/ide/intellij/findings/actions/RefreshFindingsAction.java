/*
 * Asks every component in the current project that subscribes to REFRESH_FINDINGS_TOPIC to reload
 * its findings. It does this by calling refreshFindings on the project's message bus publisher.
 * Listeners implement the nested IRefreshFindingsListener interface.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

public class RefreshFindingsAction extends DumbAwareAction {
	public RefreshFindingsAction() {
		super(MessageBundles.getMessage(RefreshFindingsAction.class, "RefreshFindingsAction.text"),
				MessageBundles.getMessage(RefreshFindingsAction.class, "RefreshFindingsAction.description"),
				MelnevoIcons.Actions.REFRESH);
	}

	public static final Topic<IRefreshFindingsListener> REFRESH_FINDINGS_TOPIC = Topic.create("Refresh Findings",
			IRefreshFindingsListener.class);

	@Override
	public void actionPerformed(AnActionEvent event) {
		Project project = event.getProject();
		// Without a project there is no message bus to publish on, so the action does nothing.
		if (project == null) {
			return;
		}
		// A sync publisher calls each subscriber on this thread before returning.
		project.getMessageBus().syncPublisher(REFRESH_FINDINGS_TOPIC).refreshFindings();
	}

	public interface IRefreshFindingsListener {
		void refreshFindings();
	}
}
