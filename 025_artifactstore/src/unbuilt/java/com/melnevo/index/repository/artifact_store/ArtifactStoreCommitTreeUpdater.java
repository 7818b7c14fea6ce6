package com.melnevo.index.repository.artifact_store;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.solmerio.lib.commons.collections.CollectionUtils.differenceSet;
import static org.solmerio.lib.commons.compare.ComparableUtils.maxBy;
import static org.solmerio.lib.commons.date.DateTimeUtils.now;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.IChangeRetrieverCommitTree.NodeData;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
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
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;

/** Inserts new commit tree nodes into a commit tree. */
public class ArtifactStoreCommitTreeUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IChangeRetrieverCommitTree commitTree;
	private final CommitTreeLookup commitTreeLookup;
	private final ArtifactStoreRepositoryInfoBase repositoryInfo;
	private final ArchiveIndexBase externalDataArchiveIndex;
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;
	private final long lowerTimestampBoundaryForChanges;

	/** Constructor. */
	public ArtifactStoreCommitTreeUpdater(IChangeRetrieverCommitTree commitTree,
										  ArtifactStoreRepositoryInfoBase repositoryInfo) {
		this.commitTree = commitTree;
		this.repositoryInfo = repositoryInfo;
		this.externalDataArchiveIndex = repositoryInfo.getArchiveIndex();
		this.branchAnalysisStateIndex = repositoryInfo.getBranchAnalysisStateIndex();
		this.commitTreeLookup = CommitTreeLookup.createFor(commitTree);
		// If no age limit is configured, the boundary is the epoch, so every revision is at or
		// after it and passes the first check in isRevisionIncluded. The boundary is fixed when
		// the updater is built.
		this.lowerTimestampBoundaryForChanges = repositoryInfo.getIgnoreChangesOlderThan()
				.map(age -> now().minus(age))
				.orElse(Instant.EPOCH)
				.toEpochMilli();
	}

	/** Constructor with an explicit lower timestamp boundary for changes. */
	@TestOnly
	public ArtifactStoreCommitTreeUpdater(IChangeRetrieverCommitTree commitTree,
										  ArtifactStoreRepositoryInfoBase repositoryInfo, long lowerTimestampBoundaryForChanges) {
		this.commitTree = commitTree;
		this.repositoryInfo = repositoryInfo;
		this.externalDataArchiveIndex = repositoryInfo.getArchiveIndex();
		this.branchAnalysisStateIndex = repositoryInfo.getBranchAnalysisStateIndex();
		this.commitTreeLookup = CommitTreeLookup.createFor(commitTree);
		this.lowerTimestampBoundaryForChanges = lowerTimestampBoundaryForChanges;
	}

	/**
	 * Finds changes made available by the remote external data, and adds them to the commit tree. Might also request
	 * rollbacks if the remote external data shows changes.
	 */
	public Set<ICommitTreeNode> updateCommitTree(RemoteExternalDataRevisions remoteRevisions,
												 boolean incremental)
			throws RepositoryException, StorageException {
		List<ArtifactStoreRevision> revisionsToAdd = collectRevisionsToAdd(remoteRevisions, incremental);

		if (revisionsToAdd.isEmpty()) {
			LOGGER.debug("No new revisions to add.");
			return CollectionUtils.emptySet();
		}

		LOGGER.debug("Inserting revisions into commit tree: {}", revisionsToAdd);
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		for (ArtifactStoreRevision revision : revisionsToAdd) {
			// Revisions are inserted in ascending timestamp order, so each one chains onto the
			// node added just before it on its branch.
			addedNodes.add(addRevisionToCommitTree(revision));
		}
		LOGGER.debug("Commit tree after update:\n{}", commitTree::getCommitTreeDump);
		return addedNodes;
	}

	private List<ArtifactStoreRevision> collectRevisionsToAdd(RemoteExternalDataRevisions remoteRevisions,
															  boolean incremental)
			throws RepositoryException, StorageException {
		Map<String, Long> rollbackTimestampByBranch = new HashMap<>();
		List<ArtifactStoreRevision> revisionsToAdd = new ArrayList<>();

		Set<ArtifactStoreRevision> revisions = remoteRevisions.getRevisions();
		// Only a full listing proves that a revision is gone. An incremental listing does not
		// report unchanged revisions, so removals are detected only in the non-incremental case.
		if (!incremental) {
			rollbackRemovedRevisions(rollbackTimestampByBranch,
					differenceSet(commitTreeLookup.getAllRevisions(), revisions));
		}

		// Ascending timestamp order matters. Each new revision is compared against the latest
		// revision already on its branch, so inserting in any other order would make later
		// revisions look out of order.
		for (ArtifactStoreRevision revision : sortByTimestampAscending(revisions)) {
			try {
				collectUpdatesForRevision(revision, remoteRevisions.getArchivesForRevision(revision),
						rollbackTimestampByBranch,
						incremental).ifPresent(revisionsToAdd::add);
			} catch (StorageException e) {
				// Storage failures are rethrown as repository failures, aborting the whole update.
				throw new RepositoryException(e);
			}
		}

		// The rollback is thrown only after all revisions are examined, so one exception carries
		// the earliest target for every affected branch. Archive index changes made during
		// collection stay in place, and nothing is added to the tree.
		if (!rollbackTimestampByBranch.isEmpty()) {
			LOGGER.debug("Requesting rollback to: {}", rollbackTimestampByBranch);
			throw new RepositoryNeedsRollbackException("Revisions have been updated or deleted.",
					rollbackTimestampByBranch);
		}
		return revisionsToAdd;
	}

	private static @NonNull ArrayList<ArtifactStoreRevision> sortByTimestampAscending(Set<ArtifactStoreRevision> revisions) {
		return CollectionUtils.sort(revisions);
	}

	private ICommitTreeNode addRevisionToCommitTree(ArtifactStoreRevision revision) {
		return commitTree.addNode(NodeData.of(
				revision,
				revision.getTimestamp(),
				determineParentRevisions(revision, commitTree), null,
				System.currentTimeMillis(),
				revision.getRequiredRevision()));
	}

	private Optional<ArtifactStoreRevision> collectUpdatesForRevision(ArtifactStoreRevision revision,
																	  Collection<ArtifactStoreItemData> archivesForRevision,
																	  Map<String, Long> rollbackTimestampByBranch, boolean incremental)
			throws RepositoryException, StorageException {
		// Revisions that are excluded leave both the archive index and the tree untouched.
		if (!isRevisionIncluded(revision)) {
			return Optional.empty();
		}

		boolean hadUpdates = storeArchivesForRevisions(revision, archivesForRevision, incremental);
		// Existence is checked after the archives are stored, because storing must happen before
		// any insertion.
		boolean commitExists = commitTree.nodeExists(revision);
		if (commitExists) {
			if (!hadUpdates) {
				return Optional.empty();
			}
			// Changed archives of an existing node only matter if that node is at or before the
			// latest processed node of its branch. Unprocessed nodes pick up the new archives when
			// they are analyzed.
			if (affectsProcessedNodeOnSameBranch(revision)) {
				LOGGER.info("Requesting rollback for revision {} because archives changed", revision);
				// Stored data for the revision is dropped before the rollback so that it is
				// recomputed from the updated archives.
				externalDataArchiveIndex.removeDataForRevision(revision);
				insertRollback(rollbackTimestampByBranch, revision);
			}
			return Optional.empty();
		}

		// We do not allow older commits of a branch to be added without rolling back to their
		// predecessors first.
		Optional<ArtifactStoreRevision> newerRevisionOnBranch =
				commitTreeLookup.getLatestRevision(revision.getBranchName())
						.filter(existingLatest -> revision.getTimestamp() < existingLatest.getTimestamp());

		if (newerRevisionOnBranch.isPresent()) {
			LOGGER.info(
					"Requesting rollback for revision {} to integrate new commit, which is not latest ({}), into the commit tree.",
					revision, newerRevisionOnBranch.get());
			externalDataArchiveIndex.removeDataForRevision(revision);
			insertRollback(rollbackTimestampByBranch, revision);
			return Optional.empty();
		}

		return Optional.of(revision);
	}

	/** Must be called before inserting the given revision into the commit tree. */
	private boolean storeArchivesForRevisions(ArtifactStoreRevision revision,
											  Collection<ArtifactStoreItemData> archivesForRevision,
											  boolean incremental)
			throws StorageException, RepositoryException {
		if (incremental) {
			// In incremental mode the remote listing may be partial. Known archives are kept
			// unless the remote side reports an archive with the same full path, in which case the
			// remote one wins.
			Set<ArtifactStoreItemData> existingArchives = externalDataArchiveIndex.getArchivesForRevision(revision);
			archivesForRevision = new HashSet<>(archivesForRevision);
			Set<String> paths = CollectionUtils.mapToSet(archivesForRevision, ArtifactStoreItemData::getFullPath);
			archivesForRevision.addAll(existingArchives.stream().filter(knownArchive -> !paths.contains(knownArchive.getFullPath())).toList());
		}

		// Deduplication runs after merging, so that stored and remote archives are deduplicated
		// together.
		archivesForRevision = filterDuplicates(archivesForRevision);

		// The returned flag tells whether the stored archives for the revision changed. This
		// drives the rollback decision for existing nodes.
		return externalDataArchiveIndex.updateArchivesForRevision(revision, archivesForRevision);
	}

	/** Filters the given item data for duplicates, if that is configured. */
	private Collection<ArtifactStoreItemData> filterDuplicates(Collection<ArtifactStoreItemData> archivesForRevision)
			throws RepositoryException {
		if (!repositoryInfo.isFilterDuplicateArchivesPerRevision()) {
			return archivesForRevision;
		}

		Map<String, ArtifactStoreItemData> deduplicationMap = new HashMap<>();
		for (ArtifactStoreItemData item : archivesForRevision) {
			String duplicationName = determineNameForDuplicationFiltering(item);
			// Among items with the same prefix and name, the one with the larger creation
			// timestamp wins. For timestamps 100 and 200, the item created at 200 is kept.
			deduplicationMap.merge(duplicationName, item,
					maxBy(Comparator.comparingLong(ArtifactStoreItemData::getCreationTimestamp)));
		}
		return deduplicationMap.values();
	}

	private String determineNameForDuplicationFiltering(ArtifactStoreItemData item) throws RepositoryException {
		// The "#NONE#" placeholder makes all items without a prefix share one group per name.
		return repositoryInfo.determineFilePrefix(item.getFullPath()).orElse("#NONE#") + ":" + item.getName();
	}

	/**
	 * Returns whether the given revision is inserted into a commit tree before the latest processed revision of its
	 * branch.
	 */
	private boolean affectsProcessedNodeOnSameBranch(ArtifactStoreRevision revision) {
		return commitTreeLookup.getLatestProcessedNode(revision.getBranchName())
				.filter(artifactStoreRevision -> artifactStoreRevision.getTimestamp() >= revision.getTimestamp())
				.isPresent();
	}

	/**
	 * When a revision is no longer available on the server, we need to remove associated archive data from the index.
	 * For each removed revision that is still included, both its data and its archives are removed, and a rollback to
	 * just before the removed revision is requested on its branch.
	 */
	private void rollbackRemovedRevisions(Map<String, Long> rollbackTimestampByBranch,
										  Set<ArtifactStoreRevision> removedRevisions)
			throws RepositoryException, StorageException {
		List<ArtifactStoreRevision> revisionToRemove = new ArrayList<>();
		for (ArtifactStoreRevision removedRevision : removedRevisions) {
			if (isRevisionIncluded(removedRevision)) {
				revisionToRemove.add(removedRevision);
				externalDataArchiveIndex.removeDataForRevision(removedRevision);
				externalDataArchiveIndex.removeArchivesForRevision(removedRevision);
				insertRollback(rollbackTimestampByBranch, removedRevision);
			}
		}
		if (!revisionToRemove.isEmpty()) {
			LOGGER.info("Rolling back for removed revisions: {}", revisionToRemove);
		}
	}

	private static void insertRollback(Map<String, Long> rollbackTimestampByBranch,
									   ArtifactStoreRevision revision) {
		// there may already be a rollback inserted for other data, which lies further in the past
		rollbackTimestampByBranch.merge(revision.getBranchName(), revision.getTimestamp() - 1, Math::min);
	}

	/**
	 * Given an {@link ArtifactStoreRevision}, will return the parent nodes of that revision, i.e. the latest node on
	 * the same branch, if any.
	 *
	 * @param startNode Identifies the commit for which parent nodes should be found.
	 * @param commitTree The current commit tree.
	 * @return Parent nodes of the given revision.
	 */
	private static List<CommitTreeRevision> determineParentRevisions(
			ArtifactStoreRevision startNode, ICommitTree commitTree) {
		List<CommitTreeRevision> parentRevisions = emptyList(); // first commit in a branch has no parent

		// Add the parent from the branch
		Optional<String> parentRevision = commitTree.getLatestContainedRevisionForBranch(startNode.getBranchName());
		// The parent is looked up when the node is added, so after an earlier revision in the same
		// update is inserted, the next revision on that branch gets it as its parent.
		return parentRevision.map(parentRev -> singletonList(new CommitTreeRevision(parentRev,
						startNode.getBranchName()))).orElse(parentRevisions);
	}

	/**
	 * Returns whether the given revision should be included into the commit tree. A checked revision that is older
	 * than the lower timestamp boundary for changes is <em>not</em> included, if
	 * <ul>
	 * <li>the commit tree already contains a processed entry for the same branch at or after the checked timestamp</li>
	 * <li>the analysis state for that branch has since been updated past the checked timestamp</li>
	 * </ul>
	 */
	private boolean isRevisionIncluded(ArtifactStoreRevision artifactStoreRevision)
			throws RepositoryException {
		try {
			String branchName = artifactStoreRevision.getBranchName();
			long timestamp = artifactStoreRevision.getTimestamp();
			// Revisions at or newer than the boundary are always included. The later checks only
			// apply to older revisions.
			if (timestamp >= lowerTimestampBoundaryForChanges) {
				return true;
			}

			AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);
			// A branch with no analysis state yet has nothing processed that the revision could
			// disturb.
			if (analysisState == null) {
				return true;
			}

			// A strictly later analysis timestamp excludes the revision. If the timestamps are
			// equal, the decision falls through to the commit tree check.
			if (analysisState.getTimestamp() > timestamp) {
				LOGGER.debug(
						"Excluding revision {} from update because analysis state at {} has passed revision timestamp",
						artifactStoreRevision, analysisState.getTimestamp());
				return false;
			}

			Optional<ArtifactStoreRevision> commitTreeNode = commitTreeLookup.getLatestProcessedNode(branchName);
			// The revision is included only if there is no processed node on the branch, or the
			// latest one is strictly older. A processed node at the same timestamp excludes it.
			if (commitTreeNode.isEmpty() || commitTreeNode.get().getTimestamp() < timestamp) {
				return true;
			}

			LOGGER.debug("Excluding revision {} from update because later commit tree node {} is already processed",
					artifactStoreRevision, commitTreeNode);

			return false;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
