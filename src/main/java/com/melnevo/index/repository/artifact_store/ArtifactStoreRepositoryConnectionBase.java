package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.external.input.external_storage.ExternalStorageDeletionMarker;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.repository.CommitInformation;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.melnevo.index.repository.IRepositoryState;
import com.melnevo.index.repository.ReportMappingSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Gatherers;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Repository connection base for artifact stores.
 *
 * @param <T> The type of {@link ArtifactStoreRepositoryInfoBase} that is used to store data about the repository.
 */
public abstract class ArtifactStoreRepositoryConnectionBase<T extends ArtifactStoreRepositoryInfoBase, S extends SimpleArtifactStoreClientBase<T>> extends RepositoryConnectionBase {

	/**
	 * Batch size used by getContent: requested paths are grouped into fixed windows of this size,
	 * so 12 paths are read as batches of 5, 5 and 2.
	 */
	private static final int PROCESSED_ARTIFACTS_PER_BATCH = 5;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Trigger of the change retriever using this connection. May be <code>null</code> if the connection is not used
	 * by a change retriever.
	 */
	private final @Nullable TriggerId<? extends ArtifactStoreChangeRetrieverBase> changeRetrieverTriggerId;
	private final T repositoryInfo;
	private final IArtifactStoreCommitResolver commitResolver;
	private final ReportMappingSupport reportMappingSupport;
	private final long startTimestamp;
	private final long endTimestamp;
	protected final IProfilingMonitor profilingMonitor;
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final SupplierWithException<S, ProjectConfigurationException> client;
	private final MigratedArchivePathsIndex migratedArchivePathsIndex;
	/**
	 * Overwritten by every call to getRemoteArtifactStoreRevisions; until the first expansion it
	 * is a freshly constructed instance. expandCommitTreeNodes persists it and
	 * loadDeferredRevisions exposes its revisions.
	 */
	private ArtifactStoreDeferredRevisionsIndex.DeferredRevisions deferredRevisions = new ArtifactStoreDeferredRevisionsIndex.DeferredRevisions();

	/**
	 * Creates a new connection to an artifact store using the provided additional parameters.
	 */
	protected ArtifactStoreRepositoryConnectionBase(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
			T repositoryInfo,
			IProfilingMonitor profilingMonitor,
			ReportMappingSupport reportMappingSupport,
			FunctionWithException<T, S, ProjectConfigurationException> clientCreator,
			IParallelTaskExecutor parallelTaskExecutor,
			@Nullable TriggerId<? extends ArtifactStoreChangeRetrieverBase> changeRetrieverTriggerId) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.changeRetrieverTriggerId = changeRetrieverTriggerId;
		this.repositoryInfo = repositoryInfo;
		this.reportMappingSupport = reportMappingSupport;
		// Assigned before the start and end instants are computed, because
		// convertRevisionToTimestamp reads this resolver; close() releases it.
		commitResolver = repositoryInfo.createCommitResolver(getConnectionIdentifier());
		// Both bounds are converted to epoch milliseconds once here and are used only by
		// pruneRevisions to cut the revision window.
		startTimestamp = getInstantForStartDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getMinimalStartTimestamp()).toEpochMilli();
		endTimestamp = getInstantForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision()).toEpochMilli();
		this.profilingMonitor = profilingMonitor;
		this.parallelTaskExecutor = parallelTaskExecutor;
		// The memoizing supplier builds the client from repositoryInfo on its first get() call and
		// then reuses it, so a ProjectConfigurationException from the creator surfaces at that
		// first use rather than in this constructor.
		client = SupplierWithException.memoize(() -> clientCreator.apply(repositoryInfo));
		migratedArchivePathsIndex = artifactStoreRepositoryConnectorBaseParameters.getMigratedArchivePathsIndex();
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// Resolves the revision against the default branch; an empty Optional comes back when the
		// resolver finds no commit.
		return commitResolver.resolveCommit(revision, getDefaultBranchName()).resolvedCommit().map(CommitDescriptor::getTimestamp);
	}

	@Override
	public String getLocationDescription() {
		// A trailing slash is added only when the account URI lacks one, so a URI "base" and a URI
		// "base/" both yield "base/" followed by the repository or bucket name.
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalAccount().uri, "/")
				+ repositoryInfo.getRepositoryOrBucketName();
	}

	protected abstract String getArtifactStoreType();

	@Override
	public IRepositoryState getRepositoryState() throws RepositoryException, StorageException {
		// The state is just the content hash of the repository index, so two states compare equal
		// exactly when the index hashes match.
		return new ArtifactStoreRepositoryState(repositoryInfo.getRepositoryIndex().getContentHash());
	}

	@Override
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException, StorageException {
		profilingMonitor.startProfiling("Remote list artifacts");
		try {
			// Taken before the remote listing starts; after a full synchronization, deletion
			// markers older than this instant are dropped.
			Instant synchronizationTimestamp = DateTimeUtils.now();
			ItemQueryResultData itemQueryResultData = client.get().findItems(repositoryInfo, getPollingInterval());
			LOGGER.info("Fetched {} items.", itemQueryResultData.getItems().size());

			// Pattern and migration filtering run before the deletion step, so only items that
			// would be imported are checked against deletion markers, and archives deleted here
			// never reach the repository index.
			Collection<ArtifactStoreItemData> results = deleteUnknownDeletedArchives(filterArtifacts(itemQueryResultData.getItems()));
			updateArchiveIndex(results, itemQueryResultData.getSynchronizationType(), synchronizationTimestamp);

			// Reports true only for a full synchronization; an incremental listing returns false.
			return itemQueryResultData.getSynchronizationType() == EArtifactStoreSynchronizationType.FULL;
		} catch (ProjectConfigurationException e) {
			throw new RepositoryException(e);
		} finally {
			profilingMonitor.stopProfiling("Remote list artifacts");
		}
	}

	private void updateArchiveIndex(Collection<ArtifactStoreItemData> results, EArtifactStoreSynchronizationType synchronizationType,
									Instant synchronizationTimestamp) throws StorageException {
		// An empty result is only remarkable for a full listing, because an empty incremental
		// listing just means nothing changed; external storage logs it at debug level, other
		// stores at warning level.
		if (results.isEmpty() && synchronizationType == EArtifactStoreSynchronizationType.FULL) {
			Level logLevel = repositoryInfo.isExternalStorage() ? Level.DEBUG : Level.WARN;
			LOGGER.log(logLevel, "The provided search patterns did not match any items in the artifact store");
		}

		// The index returns the archive paths whose state changed; they are only used on the
		// incremental path below.
		Collection<String> changedArchivePaths = repositoryInfo.getRepositoryIndex().updateItems(results, synchronizationType, synchronizationTimestamp);

		// A full listing clears the forced full synchronization, drops deletion markers older than
		// the synchronization start and forces the next commit tree expansion to rescan all items;
		// an incremental listing only queues the changed paths for the change retriever.
		if (synchronizationType == EArtifactStoreSynchronizationType.FULL) {
			repositoryInfo.getChangeSynchronizerInputIndex().clearForceFullSynchronization();
			repositoryInfo.getChangeSynchronizerInputIndex().removeDeletionMarkersBefore(synchronizationTimestamp.toEpochMilli());
			repositoryInfo.getChangeRetrieverInputIndex().forceFullCommitTreeExpansion();
		} else {
			LOGGER.info("Registering incrementally changed archives for change retriever: {}", changedArchivePaths);
			repositoryInfo.getChangeRetrieverInputIndex().addIncrementallyChangedArchivePaths(changedArchivePaths);
		}
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException {
		// Connections created without a trigger can synchronize and serve content, but cannot
		// expand the commit tree, because deferred artifacts are tracked per trigger.
		if (changeRetrieverTriggerId == null) {
			throw new IllegalStateException("Must be executed by a change retriever");
		}
		try {
			ItemsToProcess itemsToProcess = getItemsToProcess(changeRetrieverTriggerId);
			LOGGER.info("Processing {}", itemsToProcess);

			// Only an incremental scan with no changed items, ready revisions or removed archives
			// short-circuits; a full scan is never treated as empty.
			if (itemsToProcess.isEmptyIncrementalScan()) {
				return CommitTreeExpansionResult.empty();
			}

			profilingMonitor.startProfiling("Integrate into commit tree");
			// Revisions are collected before any input is cleared, so if collection throws, the
			// changed paths and ready revisions stay queued for the next run. The call also
			// replaces deferredRevisions, which the following lines persist.
			RemoteExternalDataRevisions remoteRevisions = getRemoteArtifactStoreRevisions(itemsToProcess.items(), itemsToProcess.readyRevisions());
			clearProcessedInput(itemsToProcess, changeRetrieverTriggerId);
			repositoryInfo.getDeferredRevisionsIndex().recordDeferredRevisions(deferredRevisions);
			Set<ICommitTreeNode> addedNodes = new ArtifactStoreCommitTreeUpdater(commitTree, repositoryInfo)
					.updateCommitTree(remoteRevisions, itemsToProcess.scanScope());
			// Runs after the tree is updated and the input cleared; on a collision it throws
			// instead of returning the added nodes.
			rollbackOnTimestampCollisionsWithParent(addedNodes);
			profilingMonitor.stopProfiling("Integrate into commit tree");
			return CommitTreeExpansionResult.of(addedNodes);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void clearProcessedInput(ItemsToProcess itemsToProcess,
									 TriggerId<? extends ArtifactStoreChangeRetrieverBase> retrieverTriggerId) throws StorageException {
		ArtifactStoreChangeRetrieverInputIndex changeRetrieverInputIndex = repositoryInfo.getChangeRetrieverInputIndex();
		// Only a full scan consumes the forced expansion flag; an incremental scan leaves it as it
		// is.
		if (itemsToProcess.scanScope() instanceof IScanScope.FullScan) {
			changeRetrieverInputIndex.clearForceFullCommitTreeExpansion();
		}
		// Removes exactly the entries that were read in getItemsToProcess, plus the ready
		// revisions from both deferred indexes.
		changeRetrieverInputIndex.removeRevisionsWithRemovedArchives(itemsToProcess.scanScope().revisionsWithRemovedArchives());
		changeRetrieverInputIndex.removeIncrementallyChangedArchivePaths(itemsToProcess.items());
		repositoryInfo.getDeferredRevisionsIndex().removeDeferredRevisions(itemsToProcess.readyRevisions());
		repositoryInfo.getDeferredArtifactsIndex().removeReadyRevisions(retrieverTriggerId, itemsToProcess.readyRevisions());
	}

	private @NonNull ItemsToProcess getItemsToProcess(
			TriggerId<? extends ArtifactStoreChangeRetrieverBase> retrieverTriggerId) throws StorageException {
		// Ready deferred revisions are always included. A forced full expansion takes every item
		// path in the repository index, otherwise only the paths registered by incremental
		// synchronizations are taken.
		Set<String> readyRevisions = repositoryInfo.getDeferredArtifactsIndex().getReadyRevisions(retrieverTriggerId);
		ArtifactStoreChangeRetrieverInputIndex changeRetrieverInputIndex = repositoryInfo.getChangeRetrieverInputIndex();
		Collection<String> revisionsWithRemovedArchives = changeRetrieverInputIndex.getRevisionsWithRemovedArchives();
		if (changeRetrieverInputIndex.isFullCommitTreeExpansionForced()) {
			return new ItemsToProcess(repositoryInfo.getRepositoryIndex().getItemPaths(), readyRevisions, new IScanScope.FullScan(revisionsWithRemovedArchives));
		} else {
			return new ItemsToProcess(changeRetrieverInputIndex.getIncrementallyChangedArchivePaths(), readyRevisions, new IScanScope.IncrementalScan(revisionsWithRemovedArchives));
		}
	}

	private Collection<ArtifactStoreItemData> filterArtifacts(Collection<ArtifactStoreItemData> resultData) {
		Collection<ArtifactStoreItemData> filteredArtifacts = repositoryInfo.getKeyIncludeExcludePatterns()
				.filterArtifacts(resultData);

		// Migration filtering applies only to external storage and runs on the pattern-filtered
		// result.
		filteredArtifacts = filterAdditionalExternalStorageItems(filteredArtifacts);

		return filteredArtifacts;
	}

	/**
	 * For every added node whose parent has the same original timestamp, the rollback target of
	 * its branch becomes that timestamp minus one, keeping the minimum per branch. For example,
	 * collisions on one branch at 1000 and 800 give a rollback target of 799. Indexed data and
	 * archives of both colliding nodes are then removed, and RepositoryNeedsRollbackException
	 * carries the per-branch targets.
	 */
	private void rollbackOnTimestampCollisionsWithParent(Set<ICommitTreeNode> addedNodes) throws RepositoryNeedsRollbackException, StorageException {
		Map<String, Long> rollbackTimestampByBranch = new HashMap<>();
		List<TimestampCollision> collisions = new ArrayList<>();
		for (ICommitTreeNode node : addedNodes) {
			Optional<CommitTreeRevision> collidingParent = findTimestampCollidingParent(node);
			if (collidingParent.isPresent()) {
				collisions.add(new TimestampCollision(node.getRevision(), collidingParent.get()));
				// If there are multiple collisions on a branch, roll back to the earliest one
				rollbackTimestampByBranch.merge(node.getBranchName(), node.getOriginalTimestamp() - 1L, Math::min);
			}
		}
		// Without collisions the method returns normally and the added nodes are used as they are.
		if (rollbackTimestampByBranch.isEmpty()) {
			return;
		}

		// Both the new node and its parent are cleaned, since both resolved to the same commit and
		// must be imported again.
		for (TimestampCollision collision : collisions) {
			// Clean up the index so that the rollback can re-import the revisions
			getArchiveIndex().removeDataForRevision(collision.node());
			getArchiveIndex().removeArchivesForRevision(collision.node());
			getArchiveIndex().removeDataForRevision(collision.parentNode());
			getArchiveIndex().removeArchivesForRevision(collision.parentNode());
		}

		String message = "Detected timestamp collisions: uploads resolved to the same commits as previously imported uploads. Triggering rollback to re-import the commits. Affected branches and rollback timestamps: %s".formatted(rollbackTimestampByBranch);
		LOGGER.warn(message);
		throw new RepositoryNeedsRollbackException(message, rollbackTimestampByBranch);
	}

	/**
	 * Returns the revision of the first parent whose original timestamp equals the node's; further
	 * parents are not checked.
	 */
	private static Optional<CommitTreeRevision> findTimestampCollidingParent(ICommitTreeNode node) {
		for (ICommitTreeNode parent : node.getParents()) {
			if (node.getOriginalTimestamp() == parent.getOriginalTimestamp()) {
				return Optional.of(parent.getRevision());
			}
		}
		return Optional.empty();
	}

	/**
	 * Deletes artifacts from the external storage that have already been deleted, but we only discovered
	 * them as deleted after the fact while synchronizing deleted uploads. This way we don't need
	 * to touch them at all again.
	 */
	private Collection<ArtifactStoreItemData> deleteUnknownDeletedArchives(Collection<ArtifactStoreItemData> items)
			throws StorageException, ProjectConfigurationException {
		// Deletion markers only exist for external storage, so other stores pass the items through
		// unchanged.
		if (!repositoryInfo.isExternalStorage()) {
			return items;
		}
		List<ExternalStorageDeletionMarker> markers = repositoryInfo.getChangeSynchronizerInputIndex().getDeletionMarkers();
		if (markers.isEmpty()) {
			return items;
		}
		// The archives to delete are grouped per deletion marker, and each group is deleted in the
		// bucket named by its marker.
		Map<ExternalStorageDeletionMarker, List<String>> deletedArchives =
				ExternalStorageDeletionMarker.collectDeletedArchives(items, markers, repositoryInfo.getRepositoryOrBucketName(),
						repositoryInfo.getRepositoryIndex(), getArchiveIndex());

		Set<String> deletedPaths = new HashSet<>();
		for (Map.Entry<ExternalStorageDeletionMarker, List<String>> entry : deletedArchives.entrySet()) {
			// A failed deletion affects only its own group: those paths are not added to
			// deletedPaths, so their items remain and are imported, while the other groups are
			// still deleted.
			try {
				client.get().deleteFiles(entry.getKey().repositoryOrBucketName(), entry.getValue());
				deletedPaths.addAll(entry.getValue());
			} catch (RepositoryException e) {
				LOGGER.warn("Failed to delete {} archive(s) of deleted uploads, importing them instead: {}", entry.getValue().size(),
						CollectionUtils.toStringTruncateElements(entry.getValue(), 10), e);
			}
		}
		if (deletedPaths.isEmpty()) {
			return items;
		}

		LOGGER.info("Deleted {} archive(s) of deleted uploads that were unknown when they were deleted: {}", deletedPaths.size(),
				CollectionUtils.toStringTruncateElements(deletedPaths, 10));
		// Removal matches on the item's full path; the result is a new list without the deleted
		// items.
		return items.stream().filter(item -> !deletedPaths.contains(item.getFullPath())).toList();
	}

	/**
	 * Some items should be ignored:
	 * - Items that were re-written during a migration from legacy to external storage.
	 */
	private Collection<ArtifactStoreItemData> filterAdditionalExternalStorageItems(Collection<ArtifactStoreItemData> dataItems) {
		// Only external storage filters out migrated items; other stores return the same
		// collection.
		if (repositoryInfo.isExternalStorage()) {
			return dataItems.stream()
					.filter(Predicate.not(this::wasMigrated))
					.toList();
		}
		return dataItems;
	}

	/**
	 * A storage failure during the lookup counts as "not migrated", so the item is imported rather
	 * than dropped.
	 */
	private boolean wasMigrated(ArtifactStoreItemData item) {
		try {
			boolean wasMigrated = migratedArchivePathsIndex.wasMigrated(item.getFullPath());
			if (wasMigrated) {
				LOGGER.debug("Ignoring item with full path '{}' as it was migrated.", item.getFullPath());
			} else {
				LOGGER.debug("Item with full path '{}' was not migrated and will be imported.", item.getFullPath());
			}
			return wasMigrated;
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e).log(
					"Failed to check if '{}' was migrated. This archive will be integrated, "
							+ "but may cause a rollback.", item.getFullPath());
			return false;
		}
	}

	/**
	 * Collects the remote revisions for the given items and the deferred items of the ready revisions, pruned to the
	 * configured time window and the required zip files.
	 */
	private RemoteExternalDataRevisions getRemoteArtifactStoreRevisions(Collection<String> items, Collection<String> readyRevisions)
			throws StorageException, RepositoryException {
		// Adds the item paths stored for the ready deferred revisions, so those are collected
		// again together with the new changes; the union is a set, so a path present in both
		// collections is collected once.
		items = CollectionUtils.unionSet(items, repositoryInfo.getDeferredRevisionsIndex().getDeferredItemPaths(readyRevisions));
		RevisionCollectionResult result = RemoteArtifactStoreRevisionCollector.collectRevisions(
				repositoryInfo,
				commitResolver,
				items,
				getDefaultBranchName(),
				this::isBranchNameIncludedOrDefaultBranch,
				parallelTaskExecutor);
		// The deferred part of the result replaces the field here, before pruning, so pruning
		// never changes which revisions are deferred.
		deferredRevisions = result.deferredRevisions();
		RemoteExternalDataRevisions remoteRevisions = result.integratedRevisions();

		// The dump is passed as a supplier, so it is only built when debug logging is enabled.
		LOGGER.debug("RemoteArtifactStoreRevisions before pruning revisions:\n{}", remoteRevisions::getRevisionDump);

		// The time window is applied first, then revisions lacking any required zip file pattern
		// are dropped.
		remoteRevisions.pruneRevisions(getDefaultBranchName(), startTimestamp, endTimestamp);
		remoteRevisions.discardRevisionsMissingRequiredZipFiles(repositoryInfo.getRequiredZipFilePatterns());

		LOGGER.debug("RemoteArtifactStoreRevisions after pruning revisions:\n{}", remoteRevisions::getRevisionDump);

		return remoteRevisions;
	}

	/**
	 * Returns the revisions deferred during the last commit tree expansion.
	 */
	public Set<String> loadDeferredRevisions() {
		return deferredRevisions.getRevisions();
	}

	/**
	 * Returns null, which is handled as an empty upload, when the revision or its parent has an
	 * archive that cannot be brought into the archive index. Otherwise it diffs the path-to-hash
	 * maps of both revisions.
	 */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, long revisionTimestamp, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// Checking for missing archives may download archives of the revision that are not yet
			// processed.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision {} failed! Handling as empty upload.", revision);
				return null;
			} else if (revisionMissingInIndex(parentRevision)) {
				LOGGER.error(
						"Downloading all archives for parent revision {} of revision {} failed! "
								+ "This should never happen, as failed revisions are skipped!",
						parentRevision, revision);
				return null;
			}

			// Both maps go from file path to content hash and are compared in buildChangeSet.
			Map<String, byte[]> currentContentHashes = getArchiveIndex().getAllPathsForRevision(revision);
			Map<String, byte[]> parentContentHashes = getArchiveIndex().getAllPathsForRevision(parentRevision);
			return buildChangeSet(revision, revisionTimestamp, currentContentHashes, parentContentHashes);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public boolean supportsSkipping() {
		return true;
	}

	private ArchiveIndexBase getArchiveIndex() {
		return repositoryInfo.getArchiveIndex();
	}

	protected T getRepositoryInfo() {
		return repositoryInfo;
	}

	private GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return repositoryInfo.getGlobalArchiveContentIndex();
	}

	@Override
	public boolean shouldInheritForkInformation() {
		return true;
	}

	private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision, long revisionTimestamp,
											   Map<String, byte[]> currentContent, Map<String, byte[]> parentContent)
			throws RepositoryException {
		// The change set uses a fixed author, the store type in its message and a commit built
		// from the branch and the given timestamp.
		String revision = commitTreeRevision.getRevision();
		String message = getArtifactStoreType() + " import of " + revision;
		CommitDescriptor commit = new CommitDescriptor(commitTreeRevision.getBranchName(), revisionTimestamp);
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision, commit, "Melnevo", message,
				getCodePatternSupport(), 0);

		// Paths only in the revision are ADD, paths only in the parent are DELETE, and shared
		// paths are EDIT if wasUpdated says so. For current {a, b} and parent {b, c}: a is ADD, c
		// is DELETE, and b is EDIT only when its hashes differ or it maps to a report format.
		for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}
		for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}
		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);
			if (wasUpdated(path, oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}

		return repositoryChangeset;
	}

	/**
	 * A hash difference alone makes the path an edit; with equal hashes the path still counts as
	 * edited when a report format is found for it, so matching report files appear in every change
	 * set.
	 */
	private boolean wasUpdated(String path, byte[] oldHash, byte[] newHash) throws RepositoryException {
		try {
			if (!Arrays.equals(oldHash, newHash)) {
				return true;
			}
			return reportMappingSupport.determineReportFormat(UniformPathCompatibilityUtil.convert(path)).isPresent();
		} catch (SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision {} failed! Handling as empty archive.", revision);
				return Collections.emptySet();
			}

			return getArchiveIndex().getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Batch results are combined with a logical OR. A revision with no archives produces an empty
	 * Optional, which counts as not missing.
	 */
	private boolean revisionMissingInIndex(CommitTreeRevision revision) throws StorageException {
		// Checks the archives in parallel batches; the revision is missing if any batch misses an archive
		List<String> archives = getArchiveIndex().getArchivesForRevision(revision).stream().map(ArtifactStoreItemData::getFullPath).toList();
		try {
			Optional<Boolean> result = parallelTaskExecutor.computeInParallelBatches(archives,
					(List<String> archiveBatch) -> revisionMissingInIndexBatch(revision, archiveBatch),
					Collectors.reducing((a, b) -> (a || b)));
			return result.orElse(false);
		} catch (ExecutionException | InterruptedException e) {
			throw new StorageException(e);
		}
	}

	private boolean revisionMissingInIndexBatch(CommitTreeRevision revision, List<String> archiveBatch) throws StorageException, RescheduleRequestedException {
		for (String archive : archiveBatch) {
			if (!ensureArchiveInIndex(archive, revision)) {
				// There is no point in evaluating the remaining archives
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for archives already processed or downloaded now, and false for archives marked
	 * as failed; a new download failure surfaces as RescheduleRequestedException instead of false.
	 */
	private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision) throws StorageException, RescheduleRequestedException {
		if (getArchiveIndex().isArchiveFailed(archive)) {
			// Failed archives are not downloaded again here
			return false;
		}
		if (getArchiveIndex().isArchiveProcessed(archive)) {
			return true;
		}
		return downloadAndStoreArchive(archive, revision, true);
	}

	/**
	 * Streams every entry of the remote archive into the archive index, then records the number of
	 * stored entries and marks the archive as processed. On a repository or configuration failure
	 * it marks the archive as failed, passing the paths stored so far when cleanup is requested,
	 * and throws RescheduleRequestedException with the current instant. It returns true whenever
	 * it completes without throwing.
	 */
	private boolean downloadAndStoreArchive(String archive, CommitTreeRevision revision, boolean shouldCleanupArchiveIndexOnFailure) throws StorageException, RescheduleRequestedException {
		List<String> successfullyAddedPaths = new ArrayList<>();
		try {
			// Entries are stored under the prefix determined for this archive, or under their
			// plain names when there is none.
			String prefix = repositoryInfo.determineFilePrefix(archive).orElse("");
			AtomicInteger containedEntries = new AtomicInteger(0);
			profilingMonitor.startProfiling("Download and store artifact");
			client.get().forEachEntryInArchive(repositoryInfo.getRepositoryOrBucketName(), archive,
					(archiveInputStream, archiveEntry) -> processAndStoreArchiveEntry(revision, archiveInputStream, archiveEntry, prefix, archive, containedEntries, successfullyAddedPaths));
			// The count covers only entries actually stored, not skipped or excluded ones.
			getArchiveIndex().setArchiveProcessed(archive, containedEntries.get());
			profilingMonitor.stopProfiling("Download and store artifact");
		} catch (RepositoryException | ProjectConfigurationException e) {
			LOGGER.error("Downloading of {} failed: {} Will retry at next invocation in a few minutes.", archive, e.getMessage(), e);
			if (!shouldCleanupArchiveIndexOnFailure) {
				// Without cleanup, no added paths are passed on when marking the archive as failed
				successfullyAddedPaths.clear();
			}
			getArchiveIndex().setArchiveFailed(archive, revision, successfullyAddedPaths);
			throw new RescheduleRequestedException("Downloading of %s failed: %s".formatted(archive, e.getMessage()), e, Instant.now());
		}
		return true;
	}

	/**
	 * Stores one archive entry under the prefixed path if it is included and small enough for LZ4,
	 * counting it and recording the path for possible cleanup. Skipped entries are neither counted
	 * nor recorded.
	 */
	private void processAndStoreArchiveEntry(CommitTreeRevision revision,
											 ArchiveInputStream<?> archiveInputStream,
											 ArchiveEntry archiveEntry, String prefix, String archiveName,
											 AtomicInteger containedEntries,
											 List<String> successfullyAddedPaths) throws IOException, StorageException {
		// For prefix "p" and entry "x/r.xml" the concatenated path is "p/x/r.xml", which is then
		// cleaned.
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, archiveEntry.getName()));
		// Excluded entries are never read from the stream.
		if (isIncluded(path)) {
			try {
				byte[] content = FileSystemUtils.readStreamBinary(archiveInputStream);
				// Content too large for LZ4 compression is skipped with a warning.
				if (LZ4Utils.isCompressibleSize(content.length)) {
					containedEntries.incrementAndGet();
					profilingMonitor.startProfiling("compress and store artifact in index");
					getArchiveIndex().setContent(revision, path, content, getGlobalArchiveContentIndex());
					profilingMonitor.stopProfiling("compress and store artifact in index");
				} else {
					logFileTooBigWarning(archiveName, path);
					return;
				}
			} catch (OutOfMemoryError e) {
				logFileTooBigWarning(archiveName, path);
				return;
			}
			// Tracked so that the path can be cleaned up if the archive fails
			successfullyAddedPaths.add(path);
		}
	}

	private static void logFileTooBigWarning(String archiveName, String path) {
		LOGGER.warn("File '{}' from zip file '{}' is too big to be handled by Melnevo, skipping.", path, archiveName);
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths, CommitTreeRevision revision, CommitDescriptor commit)
			throws RepositoryException {
		// Paths are read in windows of PROCESSED_ARTIFACTS_PER_BATCH, each window in one archive
		// index call, and the per-window content collections are flattened back into a single
		// stream. The callback re-downloads an archive whose content is missing from the index.
		return IStreamWithException
				.of(IStreamSource.ofIterable(paths, RepositoryException.class))
				.gather(Gatherers.windowFixed(PROCESSED_ARTIFACTS_PER_BATCH))
				.map(batch -> {
					try {
						return getArchiveIndex().getContent(revision, batch, getGlobalArchiveContentIndex(),
								archive -> {
									try {
										// RescheduleRequestedException and StorageException are
										// both rethrown as RepositoryException, the stream's
										// exception type.
										reDownloadMissingContent(revision, commit, archive);
									} catch (RescheduleRequestedException e) {
										throw new RepositoryException(e);
									}
								});
					} catch (StorageException e) {
						throw new RepositoryException(e);
					}
				}).flatMapStream(Collection::stream);
	}

	/**
	 * Downloads the archive again without passing cleanup paths on failure. If the archive is then
	 * marked as failed, a rollback is demanded to just before this commit: for a commit at 5000
	 * the target is 4999 on the commit's branch, so the rollback removes this commit too.
	 * Otherwise the reschedule is rethrown.
	 */
	private void reDownloadMissingContent(CommitTreeRevision revision, CommitDescriptor commit, String archive)
			throws StorageException, RepositoryException, RescheduleRequestedException {
		try {
			downloadAndStoreArchive(archive, revision, false);
		} catch (RescheduleRequestedException e) {
			if (getArchiveIndex().isArchiveFailed(archive)) {
				// the archive no longer exists on the server, perform rollback
				// clone with decremented timestamp, so rollback removes this commit as well
				CommitDescriptor rollbackTarget = commit.cloneWithDecrementedTimestamp();
				String logMessage = "Detected archive missing on server: " + archive + ". Performing rollback to " + rollbackTarget + ".";
				LOGGER.error(logMessage, e);
				throw new RepositoryNeedsRollbackException(
						logMessage,
						Map.of(rollbackTarget.getBranchName(), rollbackTarget.getTimestamp()));
			} else {
				throw e;
			}
		}
	}

	@Override
	public void close() throws RepositoryException {
		try {
			// Closing only releases the commit resolver; any exception it throws is wrapped.
			commitResolver.close();
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision) {
		// Uses the same fixed author and message format as buildChangeSet, with no second field.
		return new CommitInformation("Melnevo", null, getArtifactStoreType() + " import of " + revision.getRevision());
	}

	@Override
	public boolean isCodeRepository() {
		return false;
	}

	/**
	 * The persisted object holding state information for an artifact store.
	 */
	@IndexValueClass
	private record ArtifactStoreRepositoryState(int hash) implements IRepositoryState {
	}

	/**
	 * Represents the items to process in the current integration iteration.
	 * <p>
	 * The set of all items to process consists of the incrementally changed items since the last
	 * integration and the deferred items that are ready to be processed in the current iteration.
	 * Depending on the scan scope, all or just a subset of the possible items are processed in the
	 * current iteration.
	 */
	private record ItemsToProcess(Collection<String> items,
								  Collection<String> readyRevisions,
								  IScanScope scanScope) {
		/**
		 * Long collections are truncated to ten elements to keep log lines short.
		 */
		@Override
		public String toString() {
			return "ItemsToProcess{" + "items=" + CollectionUtils.toStringTruncateElements(items, 10) + ", readyRevisions="
					+ CollectionUtils.toStringTruncateElements(readyRevisions, 10) + ", scanScope=" + scanScope + '}';
		}

		/**
		 * True only for an incremental scan with no items, no ready revisions and no revisions
		 * with removed archives; a full scan always returns false.
		 */
		public boolean isEmptyIncrementalScan() {
			if (scanScope instanceof IScanScope.IncrementalScan(Collection<String> revisionsWithRemovedArchives)) {
				return items.isEmpty() && readyRevisions.isEmpty() && revisionsWithRemovedArchives.isEmpty();
			}
			return false;
		}
	}

	/**
	 * Represents a timestamp collision while adding a new commit node to the graph. Usually, this means that
	 * a new upload arrived with the same revision date as a previously imported upload.
	 */
	private record TimestampCollision(CommitTreeRevision node, CommitTreeRevision parentNode) {
	}

	/**
	 * Contains remote artifacts by their revision.
	 */
	public static class RemoteExternalDataRevisions {

		/**
		 * Maps each revision to its archives keyed by full path, so inserting an item with a path
		 * already present for that revision replaces the earlier item.
		 */
		private final Map<ArtifactStoreRevision, Map<String, ArtifactStoreItemData>> archivesByRevision;

		public RemoteExternalDataRevisions() {
			this.archivesByRevision = new HashMap<>();
		}

		@VisibleForTesting
		public void insertRevisionAndPath(ArtifactStoreRevision artifactStoreRevision, ArtifactStoreItemData item) {
			archivesByRevision.computeIfAbsent(artifactStoreRevision, revision -> new HashMap<>()).put(item.getFullPath(), item);
		}

		/**
		 * Replaces an old revision with a new one that takes over its contents.
		 * <p>
		 * If the old revision is not present nothing will be added.
		 */
		void replaceRevision(ArtifactStoreRevision oldRevision, ArtifactStoreRevision newRevision) {
			// When the new revision already has archives, the old ones are merged in, and for a
			// shared path the old revision's item wins.
			Map<String, ArtifactStoreItemData> removed = archivesByRevision.remove(oldRevision);
			if (removed != null) {
				archivesByRevision.computeIfAbsent(newRevision, revision -> new HashMap<>()).putAll(removed);
			}
		}

		Set<ArtifactStoreRevision> getRevisions() {
			// Returns the map's live key view, so revisions removed later by pruning also
			// disappear from it.
			return archivesByRevision.keySet();
		}

		Collection<ArtifactStoreItemData> getArchivesForRevision(ArtifactStoreRevision revision) {
			// We should always have archives for each revision in our set, but it's easier to just return an
			// empty set than to enforce it
			return archivesByRevision.getOrDefault(revision, CollectionUtils.emptyMap()).values();
		}

		/**
		 * Removes revisions which are not in our start timestamp or end timestamp/revision/tag window.
		 */
		private void pruneRevisions(String defaultBranch, long startTimestamp, long endTimestamp) {
			// Walks revisions in ascending timestamp order and removes those after the end,
			// non-default branch revisions before the start, and all default branch revisions at
			// or before the start except the latest one. For start 250 and end 1000, default
			// branch revisions at 100, 200, 300 and 1100 leave 200 and 300. A default branch
			// revision with the same timestamp as the tracked latest one is neither removed nor
			// tracked.
			ArtifactStoreRevision latestDefaultBranchRevisionBeforeOrAtStart = null;

			List<ArtifactStoreRevision> revisions = new ArrayList<>(archivesByRevision.keySet());
			// Ascending order is needed so that each newer default branch revision at or before
			// the start replaces the one tracked before it.
			revisions.sort(Comparator.naturalOrder());
			for (ArtifactStoreRevision revision : revisions) {

				if (revision.getTimestamp() > endTimestamp) {
					// revision is after end period
					archivesByRevision.remove(revision);

				} else if (revision.getBranchName().equals(defaultBranch)) {
					if (revision.getTimestamp() > startTimestamp) {
						// revision is on default branch after start period - keep
						continue;
					} else if (latestDefaultBranchRevisionBeforeOrAtStart == null) {
						// revision is on default branch before or at start period
						// and it is the first revision we found - keep
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					} else if (latestDefaultBranchRevisionBeforeOrAtStart.getTimestamp() < revision
							.getTimestamp()) {
						// revision is on default branch before or at start period
						// and we found a more recent one - replace old revision
						archivesByRevision.remove(latestDefaultBranchRevisionBeforeOrAtStart);
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					}
				} else if (revision.getTimestamp() < startTimestamp) {
					// revision is on non-default branch and before start period - remove
					archivesByRevision.remove(revision);
				}
			}
		}


		/**
		 * Discard revisions that lack at least one file matching each of the given required patterns.
		 */
		@VisibleForTesting
		void discardRevisionsMissingRequiredZipFiles(List<Pattern> requiredZipFilePatterns) {
			// With no required patterns every revision is kept.
			if (requiredZipFilePatterns.isEmpty()) {
				// there are no required zip file patterns, so we don't need further analysis
				return;
			}

			// Iterates over a copy of the keys so that revisions can be removed from the map
			// inside the loop.
			for (ArtifactStoreRevision revision : new ArrayList<>(archivesByRevision.keySet())) {
				if (!atLeastOnePathMatchesEachPattern(archivesByRevision.get(revision).keySet(), requiredZipFilePatterns)) {
					archivesByRevision.remove(revision);
				}
			}
		}

		/**
		 * @return true if each of the given patterns match at least one of the given paths
		 */
		private static boolean atLeastOnePathMatchesEachPattern(Set<String> zipFilePaths, List<Pattern> requiredZipFilePatterns) {
			return requiredZipFilePatterns.stream()
					.allMatch(pattern -> atLeastOnePathMatchesPattern(zipFilePaths, pattern));
		}

		private static boolean atLeastOnePathMatchesPattern(Set<String> zipFilePaths, Pattern pattern) {
			// Uses find, so a pattern only needs to match part of a path: "coverage" matches
			// "out/coverage.zip".
			return zipFilePaths.stream().map(pattern::matcher).anyMatch(Matcher::find);
		}

		private String getRevisionDump() {
			StringBuilder builder = new StringBuilder();
			// Revisions are dumped in natural order, each followed by its paths in sorted order.
			for (ArtifactStoreRevision revision : CollectionUtils.sort(archivesByRevision.keySet())) {
				builder.append(revision.toString());
				for (String path : CollectionUtils.sort(archivesByRevision.get(revision).keySet())) {
					builder.append("\n\t").append(path);
				}
				builder.append("\n\t");
			}
			return builder.toString();
		}
	}

	/**
	 * The revisions of an artifact store have a timestamp, which is more efficient to use in some places. Also, this
	 * stores which type of revision it could have been (e.g. report add, deletion, etc.).
	 */
	@VisibleForTesting
	public static class ArtifactStoreRevision extends CommitTreeRevision implements Comparable<ArtifactStoreRevision> {

		private static final long serialVersionUID = 1;

		private final long timestamp;
		/**
		 * May be null when a revision is created without a type.
		 */
		private final @Nullable ERevisionType revisionType;
		/**
		 * Set only through the five-argument constructors; the four-argument constructor leaves it
		 * null.
		 */
		private final @Nullable String requiredRevision;

		ArtifactStoreRevision(String revision, CommitDescriptor commit, ERevisionType revisionType, @Nullable String requiredRevision) {
			this(revision, commit.getBranchName(), commit.getTimestamp(), revisionType, requiredRevision);
		}

		@VisibleForTesting
		public ArtifactStoreRevision(String revision, String branchName, long timestamp, @Nullable ERevisionType revisionType) {
			this(revision, branchName, timestamp, revisionType, null);
		}

		@VisibleForTesting
		public ArtifactStoreRevision(String revision, String branchName, long timestamp, @Nullable ERevisionType revisionType, @Nullable String requiredRevision) {
			super(revision, branchName);
			this.timestamp = timestamp;
			this.revisionType = revisionType;
			this.requiredRevision = requiredRevision;
		}

		/**
		 * Utility for code that needs revisions in sorted order and doesn't have a commit tree available.
		 */
		public static Collection<ArtifactStoreRevision> sortByTimestampAscending(Collection<ArtifactStoreRevision> revisions) {
			// Natural order is ascending by timestamp, then by branch name.
			return CollectionUtils.sort(revisions);
		}

		/**
		 * Builds a new descriptor from the branch name and the stored timestamp on every call.
		 */
		public CommitDescriptor getCommitDescriptor() {
			return new CommitDescriptor(getBranchName(), timestamp);
		}

		public @Nullable ERevisionType getRevisionType() {
			return revisionType;
		}

		public @Nullable String getRequiredRevision() {
			return requiredRevision;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			// Appends the timestamp to the base revision text.
			return super.toString() + ", " + timestamp;
		}

		@Override
		public int compareTo(@NonNull ArtifactStoreRevision other) {
			// Orders by timestamp, then branch name; the revision string is not compared, so two
			// revisions with the same timestamp and branch compare as equal.
			return Comparator.comparing(ArtifactStoreRevision::getTimestamp)
					.thenComparing(CommitTreeRevision::getBranchName)
					.compare(this, other);
		}
	}
}
