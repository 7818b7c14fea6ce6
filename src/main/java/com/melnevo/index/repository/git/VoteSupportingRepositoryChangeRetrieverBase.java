/*
 * Records a timestamped change-retriever run in the webhook health monitoring index for the
 * configured repository path, but only when the server option allows it and the run found commits
 * not seen before. Added commit tree nodes on cross-repository merge request source branches are
 * ignored when deciding this.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringUtils;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

public abstract class VoteSupportingRepositoryChangeRetrieverBase extends RepositoryChangeRetrieverBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private WebhookHealthMonitoringIndex webhookHealthMonitoringIndex;
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;
	/**
	 * Path to the repository, used for webhook health monitoring.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	@Override
	protected void recordChangeRetrieverRunForWebhookHealthMonitoring(
			Set<String> previouslyKnownConnectorRevisions,
			CommitTreeExpansionResult expansionResult) throws StorageException {
		if (!WebhookHealthMonitoringUtils.shouldRecordWebhookHealthData(serverOptionIndex)) {
			return;
		}

		Set<ICommitTreeNode> addedNonCrossRepoNodes =
				CollectionUtils.filterToSet(expansionResult.addedNodes,
						node -> !CrossRepositoryMergeRequestSourceBranch.isCrossRepositorySourceBranch(
								node.getBranchName()));

		// Added nodes that only belong to cross-repository merge request source branches are not recorded.
		boolean shouldRecordNewData = expansionResult.addedNodes.isEmpty() || !addedNonCrossRepoNodes.isEmpty();

		if (!shouldRecordNewData) {
			return;
		}

		if (previouslyKnownConnectorRevisions.isEmpty()) {
			// first run
			return;
		}

		// With no added nodes this list is empty and containsAll is true, so that case also ends
		// without recording.
		List<String> addedRevisions = CollectionUtils.map(addedNonCrossRepoNodes,
				node -> node.getRevision().getRevision());

		// E.g. known {a, b} and added {b, c}: c is new, so the run is recorded.
		if (previouslyKnownConnectorRevisions.containsAll(addedRevisions)) {
			// no new commits
			return;
		}
		recordChangeRetrieverRunInIndex();
	}

	@VisibleForTesting
	protected void recordChangeRetrieverRunInIndex() throws StorageException {
		// Stores the current wall-clock time in epoch milliseconds under the step's repository
		// path.
		webhookHealthMonitoringIndex.recordChangeRetrieverRunWithCommits(repositoryPath,
				Instant.now().toEpochMilli());
	}

}
