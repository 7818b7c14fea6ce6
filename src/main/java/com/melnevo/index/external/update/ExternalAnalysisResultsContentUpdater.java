/*
 * Copies the per-file results of each external analysis upload node in a commit tree delta into
 * the value index under that upload's partition. It also removes files the upload no longer
 * contains, stores the processed commits and records a processing status. processCommitsForNodes
 * does this work and calls updateExternalAnalysisStatus on both success and failure; that method
 * updates every node's status in one locked pass through updateStatusInIndex. markUploadAsFailed
 * separately records a FAILED step for the scheduling commit alone. The commit tree, its delta and
 * the upload type are supplied to the base class through the overrides.
 */
package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisProcessingCommitIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This content updater is responsible for updating the {@link ExternalAnalysisValueIndex} and
 * {@link ExternalAnalysisProcessingCommitIndex}.
 */
public class ExternalAnalysisResultsContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read access to {@link ExternalAnalysisUploadIndex} for retrieving the analysis results per file.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	/**
	 * Write access to {@link ExternalAnalysisValueIndex} for storing the analysis results per file.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisValueIndex externalAnalysisValueIndex;

	/**
	 * Write access to {@link ExternalAnalysisProcessingCommitIndex} for storing the processed upload commits.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisProcessingCommitIndex externalAnalysisCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "external-analysis-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@DeltaSource.Named(index = CommitTreeIndex.class, name = "external-analysis-uploads-commit-tree")
	private KeyDelta commitTreeDelta;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.EXTERNAL_ANALYSIS;
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// Entries are added as nodes are processed, so after a failure the map holds only the
		// nodes reached so far. The status update uses this to tell those nodes apart from the
		// rest.
		Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision = new HashMap<>();

		try {
			LOGGER.debug("Processing commits for nodes: {}", commitTreeNodes);
			for (ICommitTreeNode node : commitTreeNodes) {
				// A node without commit info in the upload index throws here, and that exception
				// takes the failure path below.
				ExternalAnalysisCommitInfo commit = externalAnalysisUploadIndex
						.getCommitInfo(node.getCommitDescriptorWithOriginalTimestamp()).orElseThrow();

				commitInfoByRevision.put(node.getRevision(), commit);

				String partition = commit.getPartition();

				Set<String> toDelete;
				// In the "code-review-findings" partition existing files are never removed, so
				// each upload only adds or overwrites results.
				if ("code-review-findings".equals(partition)) {
					// nothing is deleted for this special partition
					toDelete = CollectionUtils.emptySet();
				} else {
					// in delta uploads files might have been removed from the partition, and they have to be removed
					// from the value index
					toDelete = externalAnalysisValueIndex
							.getPathsWithExternalUploads(partition);
					// For example, if the partition holds a.java and b.java and the upload
					// contains b.java and c.java, only a.java is deleted. This removeAll needs the
					// returned set to be mutable.
					toDelete.removeAll(commit.getContainedFilePaths());
				}

				// store the results in batches of 1000 files
				Set<String> containedFilePaths = commit.getContainedFilePaths();
				// For example, 2500 paths are written in batches of 1000, 1000 and 500. Paths are
				// zipped with results by position, so getAnalysisResults must return the results
				// in batch order.
				for (List<String> batch : Lists.partition(new ArrayList<>(containedFilePaths), 1000)) {
					externalAnalysisValueIndex.setExternalAnalysisResults(
							partition,
							PairList.zip(
									batch,
									externalAnalysisUploadIndex.getAnalysisResults(commit, batch)
							)
					);
				}
				// Deletion runs after the new results are written, and per node, before the next
				// node is processed.
				externalAnalysisValueIndex.deleteExternalAnalysisResults(partition, toDelete);
			}

			// Processing commits are stored only if every node succeeded; an exception skips this
			// step.
			externalAnalysisCommitIndex.setProcessingCommits(commitInfoByRevision.values());
			updateExternalAnalysisStatus(null, commitTreeNodes, commitInfoByRevision);
		} catch (Throwable t) {
			// Catching Throwable records the failed step even for errors, and the same throwable
			// is rethrown so the trigger still fails. If the status update throws in turn, that
			// exception replaces the original.
			updateExternalAnalysisStatus(t, commitTreeNodes, commitInfoByRevision);
			throw t;
		}
	}

	private void updateExternalAnalysisStatus(Throwable error, List<ICommitTreeNode> commitTreeNodes,
											  Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision)
			throws StorageException {
		// one status step is created for all commits: either all failed or none did

		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSING,
				error == null);
		// When the throwable has no message, the stored message reads "Fatal: null".
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}

		List<CommitDescriptor> commits =
				CollectionUtils.map(commitTreeNodes, ICommitTreeNode::getCommitDescriptorWithOriginalTimestamp);
		// The read and write of statuses happen under the status index lock, so the old statuses
		// used below cannot change midway.
		statusIndex.runWithLock(lockedIndexAccess ->
				updateStatusInIndex(lockedIndexAccess, commitTreeNodes, commitInfoByRevision, commits, step));
	}

	private static void updateStatusInIndex(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
											List<ICommitTreeNode> commitTreeNodes,
											Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision,
											List<CommitDescriptor> commits,
											ExternalAnalysisProcessingStepInfo step)
			throws StorageException {
		// Statuses are matched by position: oldStatuses, commits and commitTreeNodes must line up
		// index by index.
		List<ExternalAnalysisStatusInfo> oldStatuses = lockedIndexAccess.getStatus(commits);
		PairList<ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();
		for (int i = 0; i < commitTreeNodes.size(); i++) {
			ICommitTreeNode node = commitTreeNodes.get(i);
			CommitDescriptor commit = commits.get(i);

			ExternalAnalysisStatusInfo oldStatus = oldStatuses.get(i);
			ExternalAnalysisCommitInfo commitInfo = commitInfoByRevision
					.get(node.getRevision());
			// The supplier creates a fresh status, with upload timestamp 0 when the node has no
			// commit info, for example after a failure before the node was reached.
			ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
					() -> new ExternalAnalysisStatusInfo(commit,
							true,
							commitInfo == null ? 0L : commitInfo.getUploadTimestamp(),
							false));
			// After an early failure, nodes not yet reached have no commit info, so only the
			// processing step is recorded for them.
			if (commitInfo != null) {
				status.putPartitionMetadata(commitInfo.getPartition(),
						commitInfo.getUploadTimestamp(),
						commitInfo.getMessage());
				commitInfo.getTypes().forEach(status::addType);
			}
			status.addProcessingStep(step);
			oldAndNewStatuses.add(oldStatus, status);
		}
		// All changed statuses are written in one call together with their old values.
		lockedIndexAccess.updateStatuses(oldAndNewStatuses);
	}

	@Override
	protected void markUploadAsFailed(String errorMessage) throws StorageException {
		// The step has status FAILED, the success flag false and a message prefixed with "Fatal:
		// ", matching the failure form used for node statuses.
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.FAILED,
				false);
		step.addMessage("Fatal: " + errorMessage);
		CommitDescriptor currentCommit = getSchedulingCommit();
		statusIndex.runWithLock(lockedIndex -> {
			// This is the same locked read-copy-update as for nodes, but only for the scheduling
			// commit. The old status is passed on so the index can replace it.
			ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(currentCommit);
			ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
					() -> new ExternalAnalysisStatusInfo(currentCommit,
							true,
							0L,
							false));
			status.addProcessingStep(step);
			lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
		});
	}

}
