package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.jspecify.annotations.Nullable;

/**
 * Iterates over all {@link ArtifactStoreItemData} items in relevant snapshot revisions and categorizes them into
 * immediately integratable or deferred revisions.
 *
 * <p>For each remote item, the collector parses the remote VCS revision, checks configured repository mappings,
 * and attempts to resolve it to a Melnevo commit. Items whose commits are not yet available are deferred.
 *
 * <p>When multiple remote items reference the same Melnevo commit (e.g. a commit that contains both Java and PHP
 * snapshots), only one is picked as its representative according to {@link #PREFERRED_REVISION_COMPARATOR}.
 */

class RemoteArtifactStoreRevisionCollector {
	private static final Logger LOGGER = LogManager.getLogger();

	private final ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteRevisions =
			new ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions();
	private final ArtifactStoreDeferredRevisionsIndex.DeferredRevisions deferredRevisions =
			new ArtifactStoreDeferredRevisionsIndex.DeferredRevisions();
	private final Map<CommitDescriptor, ArtifactStoreItemWithRevision> artifactStoreRevisionByCommit =
			new HashMap<>();

	/**
	 * Revision-based items are generally preferred over timestamp-based items, with creation timestamp as a
	 * tiebreaker (newer wins).
	 */
	private static final Comparator<ArtifactStoreItemWithRevision> PREFERRED_REVISION_COMPARATOR = Comparator.<ArtifactStoreItemWithRevision>nullsFirst(
			Comparator.<ArtifactStoreItemWithRevision>comparingInt(revision -> switch (revision.revision().getRevisionType()) {
				// A missing revision type fails loudly instead of silently ranking the item.
				case null -> throw new IllegalStateException("No revision type stored for: " + revision);
				case TIMESTAMP -> 0;
				case REPOSITORY -> 1;
			}).thenComparingLong(r -> r.item().getCreationTimestamp()));

	private final ArtifactStoreRepositoryInfoBase repositoryInfo;
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final IArtifactStoreCommitResolver commitResolver;
	private final Collection<String> items;
	private final String defaultBranchName;
	private final Predicate<String> isBranchIncluded;

	/**
	 * An {@link ArtifactStoreItemData} together with its parsed {@link ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision}.
	 * Used internally to carry both the item and its resolved commit through the collection phase.
	 */
	private record ArtifactStoreItemWithRevision(ArtifactStoreItemData item,
												 ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision) {
	}

	private RemoteArtifactStoreRevisionCollector(ArtifactStoreRepositoryInfoBase repositoryInfo,
												 IParallelTaskExecutor parallelTaskExecutor,
												 IArtifactStoreCommitResolver commitResolver,
												 Collection<String> items,
												 String defaultBranchName,
												 Predicate<String> isBranchIncluded) {
		this.repositoryInfo = repositoryInfo;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.commitResolver = commitResolver;
		this.items = items;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
	}

	/**
	 * Iterates over the given {@link ArtifactStoreItemData} items, parses their remote VCS revision,
	 * performs branch matching and checks the corresponding Melnevo commits to determine which remote items can be
	 * integrated now and which need to be deferred.
	 *
	 * <p>If multiple remote items result in the same Melnevo commit, only one of them is chosen to represent the
	 * commit.
	 *
	 * @param repositoryInfo     Info about the repository whose remote artifacts need to be matched with Melnevo
	 *                           revisions.
	 * @param commitResolver     Used to resolve commits
	 * @param items              Paths of all ArtifactStore items.
	 * @param defaultBranchName  The default Melnevo branch name.
	 * @param isBranchIncluded   A predicate that determines whether a Melnevo branch should be considered.
	 * @param parallelTaskExecutor A parallel executor
	 * @return {@link RevisionCollectionResult} containing all remote items that can be integrated and those that
	 * are deferred
	 */
	public static RevisionCollectionResult collectRevisions(ArtifactStoreRepositoryInfoBase repositoryInfo,
															IArtifactStoreCommitResolver commitResolver,
															Collection<String> items,
															String defaultBranchName,
															Predicate<String> isBranchIncluded,
															IParallelTaskExecutor parallelTaskExecutor
	) throws RepositoryException, StorageException {
		return new RemoteArtifactStoreRevisionCollector(
				repositoryInfo,
				parallelTaskExecutor,
				commitResolver,
				items,
				defaultBranchName,
				isBranchIncluded
		).collect();
	}

	private RevisionCollectionResult collect() throws RepositoryException, StorageException {
		try {
			parallelTaskExecutor.processInParallelBatches(CollectionUtils.asList(items), this::processItemBatch);
		} catch (InterruptedException e) {
			throw new RepositoryException(e);
		} catch (ExecutionException e) {
			// The cause is wrapped in a new exception of the same kind, so callers can keep
			// catching the declared types. Any other checked cause becomes an
			// UndeclaredThrowableException.
			switch (e.getCause()) {
				case RepositoryException r -> throw new RepositoryException(r);
				case StorageException s -> throw new StorageException(s);
				case RuntimeException r -> throw new RuntimeException(r);
				case Throwable t -> throw new UndeclaredThrowableException(t);
			}
		}
		return new RevisionCollectionResult(remoteRevisions, deferredRevisions);
	}

	private void processItemBatch(List<String> itemPaths) throws StorageException, RepositoryException {
		Map<String, ArtifactStoreItemData> storedItems = repositoryInfo.getRepositoryIndex().getItems(itemPaths);
		// Paths missing from the index are only logged and skipped; the rest of the batch is still
		// processed.
		if (storedItems.size() != itemPaths.size()) {
			LOGGER.warn("Could not find items for: {}",
					CollectionUtils.differenceSet(itemPaths, storedItems.keySet()));
		}
		Map<String, ArtifactStoreParsedRevisionIndex.ParsedRevision> parsedRevisions =
				getParsedRevisions(storedItems.values());

		for (ArtifactStoreItemData item : storedItems.values()) {
			// Every stored item is expected to have an entry here, because getParsedRevisions
			// fills in each path that was not cached.
			classifyAndProcessItem(item, parsedRevisions.get(item.getFullPath()));
		}
	}

	/**
	 * Decides whether the remote VCS commit referenced by the item can be integrated now, needs to be deferred
	 * or is dropped.
	 */
	private void classifyAndProcessItem(
			ArtifactStoreItemData item,
			ArtifactStoreParsedRevisionIndex.ParsedRevision parsedRevision) {

		// EMPTY is also returned for items that fail the path-suffix or connector check, so these
		// items are dropped silently and are not deferred.
		if (parsedRevision.isEmpty()) {
			// Item ignored or no revision could be parsed
			return;
		}

		// If the remote VCS commit was already deferred before (by the same or another remote item), we need to defer
		// the remote VCS commit represented by this item too. Otherwise, remote VCS commits might get integrated out of
		// order
		if (deferredRevisions.isDeferred(parsedRevision)) {
			// Yet another remote item mapped to the same commit: add only to deferred-revision index.
			LOGGER.debug("Item '{}' is deferred along with revision '{}' on branch '{}'",
					item.getFullPath(), parsedRevision.revision(), parsedRevision.branchName());
			deferredRevisions.markDeferred(parsedRevision, item.getFullPath());
			return;
		}

		// A parsed revision that has no branch passes a null branch name on to the resolver.
		CommitResolutionResult resolutionResult = tryResolveCommit(parsedRevision.revisionResult(), parsedRevision.branchName());
		switch (resolutionResult) {
			case CommitResolutionResult.Resolved(CommitDescriptor commit, String requiredRevision) ->
					insertItem(item, commit, requiredRevision, parsedRevision);
			case CommitResolutionResult.NotYetAvailable(String reason) -> deferRevision(parsedRevision, reason, item);
			// Unresolvable items are neither deferred nor integrated, so they are not picked up
			// again in this run.
			case CommitResolutionResult.Unresolvable(String reason) -> {
				LOGGER.warn("Dropping item '{}' (revision '{}'): {}",
						item.getFullPath(), parsedRevision.revision(), reason);
			}
		}
	}

	private void deferRevision(
			ArtifactStoreParsedRevisionIndex.ParsedRevision parsedRevision,
			String reason,
			ArtifactStoreItemData item) {
		deferredRevisions.markDeferred(parsedRevision, item.getFullPath());
		LOGGER.info("Revision '{}' -> deferred: {}", parsedRevision.revision(), reason);
	}

	private void insertItem(
			ArtifactStoreItemData item,
			CommitDescriptor commit,
			@Nullable String requiredRevision,
			ArtifactStoreParsedRevisionIndex.ParsedRevision parsedRevision) {

		ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision = new ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision(
				parsedRevision.revision(),
				commit,
				parsedRevision.revisionType(),
				requiredRevision
		);

		ArtifactStoreItemWithRevision revisionWithType = new ArtifactStoreItemWithRevision(item, revision);
		insertRevision(revisionWithType);
	}

	/**
	 * Retrieves parsed revisions from the index and parses missing ones from raw remote VCS revisions.
	 */
	private Map<String, ArtifactStoreParsedRevisionIndex.ParsedRevision> getParsedRevisions(Collection<ArtifactStoreItemData> items) throws RepositoryException, StorageException {
		Map<String, ArtifactStoreParsedRevisionIndex.ParsedRevision> cachedRevisions =
				repositoryInfo.getParsedRevisionIndex().getParsedRevisions(CollectionUtils.map(items, ArtifactStoreItemData::getFullPath));

		// When every path is already cached, nothing is parsed and nothing is written back to the
		// index.
		if (cachedRevisions.size() == items.size()) {
			return cachedRevisions;
		}

		// Copied so the map returned by the index is not modified when newly parsed entries are
		// added.
		cachedRevisions = new HashMap<>(cachedRevisions);

		// Sized to the number of cache misses, for example 10 items with 7 cached gives 3.
		Map<String, ArtifactStoreParsedRevisionIndex.ParsedRevision> updatedRevisions = HashMap.newHashMap(items.size() - cachedRevisions.size());
		for (ArtifactStoreItemData item : items) {
			if (cachedRevisions.containsKey(item.getFullPath())) {
				continue;
			}
			ArtifactStoreParsedRevisionIndex.ParsedRevision parsedRevision = parseRevision(item);
			updatedRevisions.put(item.getFullPath(), parsedRevision);
			cachedRevisions.put(item.getFullPath(), parsedRevision);
		}

		// Only newly parsed revisions are written back, including EMPTY results, so excluded items
		// are not parsed again later.
		repositoryInfo.getParsedRevisionIndex().storeParsedRevisions(updatedRevisions);
		return cachedRevisions;
	}

	private ArtifactStoreParsedRevisionIndex.ParsedRevision parseRevision(ArtifactStoreItemData item) throws RepositoryException {
		String fullPath = item.getFullPath();
		// Both checks must pass before the resolver is asked to interpret the revision.
		if (pathSuffixMatches(fullPath) && foreignConnectorIdentifierMatches(fullPath)) {
			Optional<IArtifactStoreCommitResolver.ResolveRevisionResult> revisionResult = commitResolver.resolveRevision(item);
			if (revisionResult.isEmpty()) {
				return ArtifactStoreParsedRevisionIndex.ParsedRevision.EMPTY;
			}

			// An unknown or excluded branch leaves the name null, but the revision is kept.
			String branchName = getBranchName(item.getFullPath()).orElse(null);

			return new ArtifactStoreParsedRevisionIndex.ParsedRevision(
					revisionResult.get(),
					branchName
			);
		}

		return ArtifactStoreParsedRevisionIndex.ParsedRevision.EMPTY;
	}

	/**
	 * Resolves the commit for the given revision via the {@link IArtifactStoreCommitResolver}.
	 *
	 * @param revisionResult The {@link IArtifactStoreCommitResolver.ResolveRevisionResult} of an {@link ArtifactStoreItemData}.
	 * @param branchName     The branch name of the ArtifactStore item. May be {@code null} if no branch could be
	 *                       determined for this item.
	 * @return A {@link CommitResolutionResult} representing either a resolved commit, a not-yet-available state,
	 * or an unresolvable failure.
	 */
	private CommitResolutionResult tryResolveCommit(IArtifactStoreCommitResolver.ResolveRevisionResult revisionResult, @Nullable String branchName) {
		try {
			// If the resolver returns an empty result, no interpretation is configured for this
			// revision type, and the item is treated as unresolvable rather than deferred.
			return commitResolver.resolveCommit(revisionResult, branchName)
					.orElseGet(() -> new CommitResolutionResult.Unresolvable(
							"No revision interpretation of type '%s' is configured for revision '%s'"
									.formatted(revisionResult.revisionType(), revisionResult.revision())
					));
		} catch (RepositoryException e) {
			LOGGER.warn("Failed to resolve commit for revision '{}'", revisionResult.revision(), e);
			return new CommitResolutionResult.Unresolvable("Failed to resolve revision '%s'".formatted(revisionResult.revision()));
		}
	}

	/**
	 * Inserts the given remote item with the given revision into {@link #remoteRevisions}. If an item with the same
	 * commit is already present, the method decides which item to pick as the representative item of the commit.
	 */
	private void insertRevision(ArtifactStoreItemWithRevision newRevision) {
		CommitDescriptor commit = newRevision.revision().getCommitDescriptor();
		// Items are processed in parallel batches, so every read and write of the commit map and
		// of remoteRevisions happens under this one lock; otherwise two items for the same commit
		// could both see no existing entry and both be inserted.
		synchronized (artifactStoreRevisionByCommit) {
			ArtifactStoreItemWithRevision existing = artifactStoreRevisionByCommit.get(commit);
			if (existing == null) {
				artifactStoreRevisionByCommit.put(commit, newRevision);
				remoteRevisions.insertRevisionAndPath(newRevision.revision(), newRevision.item());
				logPathInsertion(newRevision.item().getFullPath(), newRevision.revision(), "inserted as");
				return;
			}

			ArtifactStoreItemWithRevision preferred = selectPreferredRevision(existing, newRevision);
			// Identity comparison works because ComparableUtils.max returns one of its two
			// arguments; on a tie the existing entry is kept only if max returns it.
			if (preferred != existing) {
				// Preferred revision replaces existing revision
				remoteRevisions.replaceRevision(existing.revision(), preferred.revision());
				artifactStoreRevisionByCommit.put(commit, preferred);
			}
			// The new item's path is always recorded, even when it loses, so every item for the
			// commit ends up attached to whichever revision currently represents that commit.
			remoteRevisions.insertRevisionAndPath(preferred.revision(), newRevision.item());
			logPathInsertion(newRevision.item().getFullPath(), preferred.revision(), "merged into");
		}
	}

	private static void logPathInsertion(String fullPath, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision, String action) {
		LOGGER.debug("Full path '{}' {} {}@{}/{}", fullPath, action, artifactStoreRevision.getTimestamp(), artifactStoreRevision.getBranchName(), artifactStoreRevision.getRevision());
	}

	private static ArtifactStoreItemWithRevision selectPreferredRevision(
			ArtifactStoreItemWithRevision existing,
			ArtifactStoreItemWithRevision candidate) {
		return ComparableUtils.max(PREFERRED_REVISION_COMPARATOR, existing, candidate);
	}

	/**
	 * Returns {@code true} if no repository location can be inferred from the full path or if it matches the foreign
	 * connector identifier.
	 */
	private boolean foreignConnectorIdentifierMatches(String fullPath) throws RepositoryException {
		Optional<String> repository = repositoryInfo.determineRepository(fullPath);
		// Returns false only when a repository is found and it differs from the identifier; when
		// no repository can be inferred, the item passes.
		if (!repository.isEmpty() && !repository.get().equals(repositoryInfo.getForeignConnectorIdentifier())) {
			LOGGER.debug("Full path '{}' -> connector identifier {} did not match connector identifier for revision interpretation {}.",
					fullPath, repository.get(), repositoryInfo.getForeignConnectorIdentifier());
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the {@link ArtifactStoreItemData} has to be imported if the {@link ArtifactStoreItemData#getFullPath()}
	 * is satisfied based on the configured path suffix. If it does not match, it is ignored.
	 *
	 * @param fullPath The {@link ArtifactStoreItemData#getFullPath()} of the {@link ArtifactStoreItemData} that needs to be checked.
	 * @return {@code true} if fullPath matches path suffix; {@code false} otherwise.
	 */
	private boolean pathSuffixMatches(String fullPath) {
		// Without a configured suffix, every path passes.
		if (repositoryInfo.hasPathSuffix() && !fullPath.endsWith(repositoryInfo.getPathSuffix())) {
			LOGGER.debug("Full path '{}' did not match configured path suffix {}, hence ignored", fullPath, repositoryInfo.getPathSuffix());
			return false;
		}
		return true;
	}

	/**
	 * Extracts the branch name from the full path and checks whether it is included by the include/exclude patterns.
	 * Returns {@link Optional#empty()} if branch name could not be determined or is excluded.
	 */
	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		String branchName;
		try {
			// The default branch name is passed in so it can be used when the path carries no
			// explicit branch.
			branchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
		} catch (ExtractionFailedException e) {
			LOGGER.atDebug()
					.withThrowable(e)
					.log("Failed to determine branch for {}. Continuing without branch.", fullPath);
			return Optional.empty();
		}
		if (!isBranchIncluded.test(branchName)) {
			LOGGER.debug("Branch '{}' excluded for path '{}' via include/exclude patterns.", branchName, fullPath);
			return Optional.empty();
		}
		return Optional.of(branchName);
	}


}
