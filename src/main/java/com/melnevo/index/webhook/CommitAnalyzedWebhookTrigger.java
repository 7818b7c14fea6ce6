/*
 * Runs as an analysis step that posts a commit-analyzed webhook for the commit being scheduled.
 * execute checks shadow mode first. sendWebhook then gathers the finding churn counts and the
 * repository revision for that commit, wraps them via CommitAnalyzedWebhookPayload and
 * WebhookPayload, and hands the result to WebhookSender. All three annotated index fields are
 * declared read-only, and nothing here writes to them.
 */
package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.trigger.NotificationAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Triggers a WebHook to send post-commit data.
 */
public class CommitAnalyzedWebhookTrigger extends NotificationAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnCountIndex findingChurnCountIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@Override
	public void execute() throws StorageException, ExecutionCanceledException {
		// In shadow mode nothing is sent, and no index other than the server options is read.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION)
					.log("Skipping post-commit webhook because shadow mode is enabled.");
			return;
		}

		CommitDescriptor commit = getSchedulingCommit();

		// A failed webhook call is logged and swallowed so the step itself completes. A
		// StorageException from reading the indexes is not caught here and propagates.
		try {
			sendWebhook(commit);
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to send post-commit webhook.", e);
		}
	}

	private void sendWebhook(CommitDescriptor commit) throws StorageException, ServiceCallException {
		PublicProjectId projectId = getProjectId();
		FindingChurnCount findingChurnCount = getFindingChurnCount(commit);
		CommitAnalyzedWebhookPayload postCommitPayload = CommitAnalyzedWebhookPayload.from(
				projectId,
				commit,
				getRevision(commit),
				findingChurnCount
		);
		WebhookPayload<CommitAnalyzedWebhookPayload> payload = WebhookPayload.forCommitAnalyzed(postCommitPayload);

		boolean sent = WebhookSender.sendWebhook(
				serverOptionIndex,
				payload
		);

		// WebhookSender returns false without sending when the webhook URL or bearer token is
		// empty, so success is logged only for a real send.
		if (sent) {
			LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION)
					.log("Successfully sent post-commit webhook for commit {} in project {}.", commit, projectId);
		}
	}

	@NonNull
	private FindingChurnCount getFindingChurnCount(CommitDescriptor commit) throws StorageException {
		// With no churn entry for the commit, all five counts default to zero, so the payload
		// always carries a non-null changedFindings object.
		FindingChurnCount findingChurnCount = findingChurnCountIndex.getEntry(commit);
		if (findingChurnCount == null) {
			findingChurnCount = new FindingChurnCount(commit, 0, 0, 0, 0, 0);
		}
		return findingChurnCount;
	}

	@Nullable
	private String getRevision(CommitDescriptor commit) {
		// The revision is optional: a missing log entry or a storage failure yields null and the
		// webhook is still sent. A storage failure in the churn lookup, by contrast, aborts the
		// send.
		try {
			RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
			if (logEntry == null) {
				return null;
			}
			return logEntry.getRevision();
		} catch (StorageException e) {
			LOGGER.warn("Failed to retrieve revision for commit {}. " +
					"Sending webhook without revision.", commit, e);
			return null;
		}
	}
}
