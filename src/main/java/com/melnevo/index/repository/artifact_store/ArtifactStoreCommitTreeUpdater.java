package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree.NodeData;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions;
import com.melnevo.index.repository.artifact_store.RevisionUpdateCollector.RevisionUpdates;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;

/**
 * Handles updates of the commit tree for a set of given {@link ArtifactStoreRevision}s that correspond one to one to
 * their commit tree nodes.
 */
@NullMarked
public class ArtifactStoreCommitTreeUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IChangeRetrieverCommitTree commitTree;
	private final CommitTreeLookup commitTreeLookup;
	private final ArtifactStoreRepositoryInfoBase repositoryInfo;

	private final ArchiveIndexBase externalDataArchiveIndex;

	/** Changes to revisions older than this timestamp are ignored. */
	private final long lowerTimestampBoundaryForChanges;

	/**
	 * @param commitTree     The commit tree to handle updates for.
	 * @param repositoryInfo The repository info required to determine which updates are relevant.
	 */
	public ArtifactStoreCommitTreeUpdater(IChangeRetrieverCommitTree commitTree, ArtifactStoreRepositoryInfoBase repositoryInfo) {
		this.commitTree = commitTree;
		this.repositoryInfo = repositoryInfo;
		this.externalDataArchiveIndex = repositoryInfo.getArchiveIndex();
		this.commitTreeLookup = CommitTreeLookup.createFor(commitTree);
		// With an ignore age of one day, the boundary is now minus one day in epoch milliseconds;
		// without one it is 0, so no change is ignored.
		this.lowerTimestampBoundaryForChanges = repositoryInfo.getIgnoreChangesOlderThan()
				.map(age -> DateTimeUtils.now().minus(age))
				.orElse(Instant.EPOCH)
				.toEpochMilli();
	}

	/**
	 * Test-only constructor.
	 */
	@TestOnly
	public ArtifactStoreCommitTreeUpdater(IChangeRetrieverCommitTree commitTree, ArtifactStoreRepositoryInfoBase repositoryInfo,
										  long lowerTimestampBoundaryForChanges) {
		this.commitTree = commitTree;
		this.repositoryInfo = repositoryInfo;
		this.externalDataArchiveIndex = repositoryInfo.getArchiveIndex();
		this.commitTreeLookup = CommitTreeLookup.createFor(commitTree);
		// Fixed boundary so tests do not depend on the current clock.
		this.lowerTimestampBoundaryForChanges = lowerTimestampBoundaryForChanges;
	}

	/**
	 * Updates the commit tree for the given {@link RemoteExternalDataRevisions}.
	 *
	 * @param remoteRevisions The list of the remote and indexed revisions.
	 * @param scanScope       The branch filter.
	 * @return A collection of the added commit tree nodes.
	 */
	public Set<ICommitTreeNode> updateCommitTree(
			RemoteExternalDataRevisions remoteRevisions,
			IScanScope scanScope) throws RepositoryException, StorageException {

		RevisionUpdates revisionUpdates = RevisionUpdateCollector
				.collectRevisionUpdates(createCommitTreeUpdateResolver(scanScope), remoteRevisions, scanScope, commitTreeLookup, LOGGER);
		// Must run before nodes are added: if a rollback is needed this throws and no new nodes
		// are inserted.
		requestRollbackIfRequired(revisionUpdates);

		return buildAddedNodes(revisionUpdates.revisionsToAdd());
	}

	private RevisionCommitTreeUpdateResolver createCommitTreeUpdateResolver(IScanScope scanScope) {
		return new RevisionCommitTreeUpdateResolver(
				commitTree,
				repositoryInfo,
				commitTreeLookup,
				lowerTimestampBoundaryForChanges,
				scanScope,
				LOGGER);
	}

	private Set<ICommitTreeNode> buildAddedNodes(List<ArtifactStoreRevision> revisionsToAdd) {
		if (revisionsToAdd.isEmpty()) {
			LOGGER.debug("No new revisions to add.");
			// An empty result is returned without touching the commit tree or dumping it.
			return CollectionUtils.emptySet();
		}

		LOGGER.debug("Inserting revisions into commit tree: {}", revisionsToAdd);

		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		// Nodes are added in list order, because each parent is the latest revision on the branch
		// at the time of insertion.
		for (ArtifactStoreRevision revision : revisionsToAdd) {
			addedNodes.add(addRevisionToCommitTree(revision));
		}

		// The supplier defers building the dump until debug logging is enabled.
		LOGGER.debug("Commit tree after update:\n{}", commitTree::getCommitTreeDump);
		return addedNodes;
	}

	private void requestRollbackIfRequired(RevisionUpdates revisionUpdates) throws StorageException, RepositoryNeedsRollbackException {
		List<ArtifactStoreRevision> revisionsToRollBack = revisionUpdates.revisionsToRollBack();
		// Nothing is removed and no exception is thrown unless some revision needs a rollback,
		// with or without keeping data.
		if (revisionsToRollBack.isEmpty() && revisionUpdates.revisionsToRollBackKeepingData().isEmpty()) {
			return;
		}

		for (ArtifactStoreRevision revision : revisionsToRollBack) {
			// Only these revisions lose their data; revisions rolled back keeping data keep
			// theirs.
			externalDataArchiveIndex.removeDataForRevision(revision);
		}

		// Vanished revisions lose their archives even if they are not in either rollback list.
		for (ArtifactStoreRevision vanishedRevision : revisionUpdates.vanishedRevisions()) {
			externalDataArchiveIndex.removeArchivesForRevision(vanishedRevision);
		}

		Map<String, Long> rollbackTimestampsByBranch = determineRollbackTimestamps(
				CollectionUtils.concatenateLists(revisionsToRollBack, revisionUpdates.revisionsToRollBackKeepingData()));

		LOGGER.debug("Requesting rollback to: {}", rollbackTimestampsByBranch);

		// Always thrown once this point is reached; the rollback is signalled by the exception,
		// not a return value.
		throw new RepositoryNeedsRollbackException(
				"Revisions have been updated or deleted.", rollbackTimestampsByBranch);
	}

	private ICommitTreeNode addRevisionToCommitTree(ArtifactStoreRevision revision) {
		return commitTree.addNode(NodeData
				.of(revision, revision.getTimestamp(), determineParentRevisions(revision, commitTree),
						null, System.currentTimeMillis(), revision.getRequiredRevision()));
	}

	private Map<String, Long> determineRollbackTimestamps(List<ArtifactStoreRevision> revisionsToRollBack) {
		Map<String, Long> rollbackTimestampsByBranch = new HashMap<>();
		for (ArtifactStoreRevision revision : revisionsToRollBack) {
			// Per branch the earliest affected timestamp minus one wins. Revisions at 500 and 300
			// on one branch give 299, so both are rolled back. A node in the tree is rolled back
			// from its adjusted timestamp, which the rollback compares, so a commit of another
			// repository at its original timestamp (e.g. the code commit of an upload) stays.
			ICommitTreeNode node = commitTree.getNodeByRevision(revision);
			long timestamp = node == null ? revision.getTimestamp()
					: node.getAdjustedTimestamp().orElse(revision.getTimestamp());
			rollbackTimestampsByBranch.merge(revision.getBranchName(), timestamp - 1, Math::min);
		}
		return rollbackTimestampsByBranch;
	}

	private static List<CommitTreeRevision> determineParentRevisions(ArtifactStoreRevision revision, ICommitTree commitTree) {
		List<CommitTreeRevision> parentRevisions = Collections.emptyList();
		// The parent is the latest revision already on the same branch; the first revision on a
		// branch gets no parents.
		Optional<String> parentRevision = commitTree.getLatestContainedRevisionForBranch(revision.getBranchName());
		return parentRevision
				.map(parentRev -> Collections.singletonList(new CommitTreeRevision(parentRev, revision.getBranchName())))
				.orElse(parentRevisions);
	}

}
