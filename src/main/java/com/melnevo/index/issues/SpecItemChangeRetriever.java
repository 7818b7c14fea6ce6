/*
 * Extends the commit tree with one node per new work item timestamp on the connector's branch and
 * schedules those nodes for SpecItemChangePersister. init runs after step parameters are injected
 * and derives the branch name from connectorId and the timestamp adjuster; both must be set before
 * executeChangeRetriever runs. Under the commit tree lock, updateCommitTree finds the newest
 * revision on the branch and takes all repository timestamps strictly after it. It chains new
 * nodes, each parented on the previous one, adjusts their timestamps, extracts schedulable
 * commits, sets this branch as the only live one and persists the tree. Revisions are timestamps
 * written as decimal strings.
 */
package com.melnevo.index.issues;

import static org.solmerio.engine.index.core.annotations.EIndexAccessMode.READ_WRITE;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.AdjustAllCommitsToOriginalTimestamp;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/** Determines the changes to extend the commit tree by for the next commits. */
public class SpecItemChangeRetriever extends ChangeRetrieverAnalysisStep implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();
	public static final String CONNECTOR_ID_PARAMETER_NAME = "connector-id";

	@SuppressWarnings("unused")
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private SpecItemRepositoryIndex repositoryIndex;
	@SuppressWarnings("unused")
	@IndexAccess(READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;
	@SuppressWarnings("unused")
	@IndexAccess.Dynamic(READ_WRITE)
	private CommitTreeIndex commitTreeIndex;
	@StepParameter(CONNECTOR_ID_PARAMETER_NAME)
	private String connectorId;

	private String branchName;
	private ICommitTreeNodeAdjuster adjuster;

	@PostStepParameterInjection
	private void init() {
		// The branch name is used both to find the head revision and to name every new node's
		// revision, so it must be set before any tree update.
		branchName = WiaUtils.getWorkItemConnectorBranchName(connectorId);
		adjuster = new AdjustAllCommitsToOriginalTimestamp(timestampAdjustmentIndex);
	}

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception {
		return updateCommitTree();
	}

	private Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> updateCommitTree() throws StorageException {
		return commitTreeIndex.computeLocked(commitTreeAccess -> {
			CommitTree commitTree = commitTreeAccess.loadTree();
			Optional<CommitTreeRevision> headRevision =
					commitTree.getLatestContainedRevisionForBranch(branchName).map(this::toRevision);
			NavigableSet<Long> newTimestamps =
					repositoryIndex.getAllTimestamps().tailSet(headRevision.map(SpecItemChangeRetriever::getTimestampFromRevision).orElse(0L), false);
			// Empty when the branch has no head yet, so the first added node has no parents.
			List<CommitTreeRevision> parentRevisions = headRevision.stream().toList();
			List<CommitTreeNode> addedNodes = new ArrayList<>(newTimestamps.size());
			for (long newTimestamp : newTimestamps) {
				CommitTreeNode newHead = commitTree.addNode(
						IChangeRetrieverCommitTree.NodeData.of(toRevision(newTimestamp), newTimestamp,
								parentRevisions), LOGGER::error);
				// Each new node becomes the parent of the next, so head 200 followed by 300 and
				// 400 yields the chain 200 → 300 → 400.
				parentRevisions = List.of(newHead.getRevision());
				addedNodes.add(newHead);
			}
			// Timestamps are adjusted once, for all nodes added in this run, before any commit is
			// extracted for scheduling.
			adjuster.adjustTimestamps(addedNodes);
			CommitSchedulingResult schedulingResult = commitTree.extractAndUpdateSchedulableCommits();
			// Only the connector's branch is marked live.
			commitTree.setLiveBranchNames(Set.of(branchName));
			commitTreeAccess.persist(commitTree);
			return schedulingResult.changeRetrieverActions(TriggerId.ofChangePersister(SpecItemChangePersister.class, connectorId),
					addedNodes);
		});
	}

	private CommitTreeRevision toRevision(long timestamp) {
		return toRevision(String.valueOf(timestamp));
	}

	private @NonNull CommitTreeRevision toRevision(String revisionString) {
		return new CommitTreeRevision(revisionString, branchName);
	}

	private static long getTimestampFromRevision(CommitTreeRevision revision) {
		// Parses back the decimal string written by toRevision(long); a revision not in that form
		// would throw NumberFormatException.
		return Long.parseLong(revision.getRevision());
	}
}
