package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.io.PrintWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Internal helper, generic in the repository info type, translating {@link ArtifactStoreItemData} objects to
 * {@link ArtifactStoreRevision} objects.
 * <p>
 * For each call to {@link #collectRevisions(PrintWriter, ArtifactStoreRepositoryInfoBase, IArtifactStoreCommitResolver,
 * List, String, Predicate)}, a new instance is created, so that different settings can be passed to each call.
 */
class RemoteArtifactStoreRevisionCollector<T extends ArtifactStoreRepositoryInfoBase> {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The delay times used to progressively re-schedule the change retriever if paths cannot be matched due to a lack
	 * of the respective revision information.
	 */
	private static final List<Duration> UNMATCHED_PATH_RETRY_DELAYS = List.of(
			Duration.ofSeconds(10),
			Duration.ofSeconds(30),
			Duration.ofMinutes(2),
			Duration.ofMinutes(5),
			Duration.ofMinutes(10),
			Duration.ofMinutes(30),
			Duration.ofHours(1),
			Duration.ofHours(2)
	);

	/**
	 * Revision types that win over any other type when two items resolve to the same commit; among
	 * two preferred or two non-preferred types the one seen first is kept.
	 */
	private static final Set<ERevisionType> PREFERRED_REVISION_TYPES = Set.of(
			ERevisionType.GIT,
			ERevisionType.SVN,
			ERevisionType.MULTIPLE,
			ERevisionType.OTHER);

	/** Remember the names of the archives in each version for filtering. */
	private final SetMap<CommitDescriptor, String> knownSimpleNamesByCommit = new SetMap<>();

	/** Where to store the result. */
	private final RemoteExternalDataRevisions remoteRevisions = new RemoteExternalDataRevisions();

	/**
	 * Keeps track of prepared {@link ArtifactStoreRevision}s, one for each {@link CommitDescriptor}.
	 * <p>
	 * This map controls how revisions are assigned to full paths. Namely, each full path is mapped to exactly one
	 * revision here. Each revision describes a commit for which it applies. Moreover, a commit is mapped to at most one
	 * revision. This revision is also immediately added to {@link #remoteRevisions}.
	 */
	private final Map<CommitDescriptor, ArtifactStoreRevisionWithType> artifactStoreRevisionByCommit = new HashMap<>();

	/** To produce a revision dump. */
	private final PrintWriter debugWriter;
	private final T repositoryInfo;
	private final IArtifactStoreCommitResolver commitResolver;
	private final List<ArtifactStoreItemData> items;
	private final String defaultBranchName;
	private final Predicate<String> isBranchIncluded;

	/**
	 * Instances are single use: the maps collect state for exactly one collect call.
	 */
	private RemoteArtifactStoreRevisionCollector(PrintWriter debugWriter, T repositoryInfo,
												 IArtifactStoreCommitResolver commitResolver,
												 List<ArtifactStoreItemData> items, String defaultBranchName, Predicate<String> isBranchIncluded) {
		this.debugWriter = debugWriter;
		this.repositoryInfo = repositoryInfo;
		this.commitResolver = commitResolver;
		this.items = items;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
	}

	/**
	 * Collects the revisions based on the given {@code items}. Items that couldn't be mapped to a revision may
	 * require additional revisions on additional repositories to be resolved.
	 */
	public static <T extends ArtifactStoreRepositoryInfoBase> RemoteExternalDataRevisions collectRevisions(
			PrintWriter debugWriter, T repositoryInfo, IArtifactStoreCommitResolver commitResolver,
			List<ArtifactStoreItemData> items, String defaultBranchName, Predicate<String> isBranchIncluded) throws RepositoryException, RescheduleRequestedException {
		return new RemoteArtifactStoreRevisionCollector<>(debugWriter, repositoryInfo, commitResolver, items,
				defaultBranchName, isBranchIncluded).collect();
	}

	private RemoteExternalDataRevisions collect() throws RepositoryException, RescheduleRequestedException {
		// Iterate from newest to oldest item because then we can easily detect duplicates.
		List<ArtifactStoreItemData> itemsNewestFirst = CollectionUtils.sort(items,
				Comparator.comparingLong(ArtifactStoreItemData::getCreationTimestamp).reversed());
		List<String> unmatchedPaths = new ArrayList<>();

		for (ArtifactStoreItemData item : itemsNewestFirst) {
			// Each item either contributes a path to a revision or counts as unmatched; items
			// filtered by suffix, connector, branch resolution or duplication also land in the
			// unmatched list.
			resolveRevision(item).ifPresentOrElse(
					revision -> insertRevision(item.getFullPath(), revision, item.getContentLength()),
					() -> unmatchedPaths.add(item.getFullPath())
			);
		}
		if (!unmatchedPaths.isEmpty()) {
			handleUnmatchedPaths(items, remoteRevisions, unmatchedPaths);
		}
		return remoteRevisions;
	}

	private Optional<ArtifactStoreRevisionWithType> resolveRevision(ArtifactStoreItemData item) throws RepositoryException {
		String fullPath = item.getFullPath();
		if (!pathSuffixMatches(fullPath)) {
			return Optional.empty();
		}
		if (!foreignConnectorIdentifierMatches(fullPath)) {
			return Optional.empty();
		}

		Optional<IArtifactStoreCommitResolver.ResolveRevisionResult> revisionResult = commitResolver.resolveRevision(item);

		if (revisionResult.isEmpty()) {
			return Optional.empty();
		}

		// An excluded or undeterminable branch does not drop the item; resolution continues with a
		// null branch and the resolver decides what that means.
		@Nullable String branchName = getBranchName(fullPath).orElse(null);

		IArtifactStoreCommitResolver.ResolveRevisionResult result = revisionResult.get();
		Optional<CommitDescriptor> commit = resolveCommit(fullPath, result.revision(), branchName);

		if (commit.isEmpty()) {
			return Optional.empty();
		}

		// Done after commit resolution because duplicates are counted per commit, and it records
		// the name as a side effect, so it must run once per item.
		if (isDuplicateInRevision(fullPath, item, commit.get(), knownSimpleNamesByCommit)) {
			return Optional.empty();
		}

		ArtifactStoreRevision artifactStoreRevision = new ArtifactStoreRevision(result.revision(), commit.get());
		return Optional.of(new ArtifactStoreRevisionWithType(artifactStoreRevision, result.revisionType()));
	}

	private Optional<CommitDescriptor> resolveCommit(String fullPath, String revision, @Nullable String branchName) throws RepositoryException {
		Optional<CommitDescriptor> commit = commitResolver.resolveCommit(revision, branchName);
		if (commit.isEmpty()) {
			LOGGER.debug("Full path '{}' -> failed to extract revision and timestamp using resolver '{}'.",
					fullPath, commitResolver.getClass().getSimpleName());
			debugWriter.println(fullPath + " -> failed to extract revision and timestamp");
		}

		return commit;
	}

	private void insertRevision(String fullPath, ArtifactStoreRevisionWithType newRevision, long contentLength) {
		CommitDescriptor commit = newRevision.artifactStoreRevision().getCommitDescriptor();
		ArtifactStoreRevisionWithType existing = artifactStoreRevisionByCommit.get(commit);
		// The first item for a commit creates the revision; later items for the same commit are
		// merged into it rather than creating a second one.
		if (existing == null) {
			artifactStoreRevisionByCommit.put(commit, newRevision);
			remoteRevisions.insertRevisionAndPath(newRevision.artifactStoreRevision(), fullPath, contentLength);
			logPathInsertion(fullPath, newRevision.artifactStoreRevision(), "inserted as");
			return;
		}
		ArtifactStoreRevisionWithType preferred = selectPreferredRevision(existing, newRevision);
		// On replacement, every path already attached to the old revision is moved to the
		// preferred one, and the map keeps exactly one revision per commit.
		if (preferred != existing) {
			remoteRevisions.replaceRevision(existing.artifactStoreRevision(), preferred.artifactStoreRevision());
			artifactStoreRevisionByCommit.put(commit, preferred);
		}
		remoteRevisions.addPathToRevision(preferred.artifactStoreRevision(), fullPath, contentLength);
		logPathInsertion(fullPath, preferred.artifactStoreRevision(), "merged into");
	}

	private void logPathInsertion(String fullPath, ArtifactStoreRevision artifactStoreRevision, String action) {
		String description = artifactStoreRevision.getTimestamp() + "@" +
				artifactStoreRevision.getBranchName() + "/" + artifactStoreRevision.getRevision();
		LOGGER.debug("Full path '{}' {} {}", fullPath, action, description);
		debugWriter.println(fullPath + " -> " + action + " " + description);
	}

	/**
	 * The existing revision is kept unless only the candidate has a preferred type, so an older
	 * item can replace a newer one's revision only by upgrading its type.
	 */
	private static ArtifactStoreRevisionWithType selectPreferredRevision(ArtifactStoreRevisionWithType existing,
																		 ArtifactStoreRevisionWithType candidate) {
		if (PREFERRED_REVISION_TYPES.contains(existing.type())) {
			return existing;
		}
		if (PREFERRED_REVISION_TYPES.contains(candidate.type())) {
			return candidate;
		} else {
			return existing;
		}
	}

	/**
	 * Handle unmatched paths by re-scheduling the change retriever progressively, aiming to pick up revisions that may
	 * only become available later on.
	 */
	private void handleUnmatchedPaths(List<ArtifactStoreItemData> items,
									  RemoteExternalDataRevisions remoteRevisions, List<String> unmatchedPaths) throws RescheduleRequestedException {
		ArchiveIndexBase archiveIndex = repositoryInfo.getArchiveIndex();
		LOGGER.info("Unable to match paths: {}",
				() -> StringUtils.truncateWithThreeDots(String.join(", ", unmatchedPaths), 2000)
		);
		try {
			// A reschedule is only requested when the resolver says it may help, there were items
			// at all, and not a single revision could be resolved; any partial match makes this
			// run final and leaves the rest to later runs.
			if (!commitResolver.mayRequireReschedule() || items.isEmpty() || !remoteRevisions.getRevisions().isEmpty()) {
				return;
			}

			int retryCount = archiveIndex.registerUnmatchedPaths(unmatchedPaths);

			// registerUnmatchedPaths returns the attempt count, so with eight delays the ninth
			// attempt is the first one past the list; from then on no reschedule is requested.
			if (retryCount > UNMATCHED_PATH_RETRY_DELAYS.size()) {
				LOGGER.warn("Exceeded maximum number of retry attempts to match paths."
						+ " The change retriever will no longer be re-scheduled proactively to pick these up."
						+ " If the information required to match the paths should appear at a later point (e.g., by"
						+ " integrating additional code repository revisions), then the paths will still be matched"
						+ " at that time (potentially resulting in a rollback).");
				return;
			}

			// Calculate the delay to apply before retrying...
			List<Duration> delayTimeHistoryIncludingNextPlannedDelay = UNMATCHED_PATH_RETRY_DELAYS.subList(0, retryCount);
			long accumulatedDelayTimeInSeconds = delayTimeHistoryIncludingNextPlannedDelay.stream()
					.mapToLong(Duration::toSeconds)
					.sum();
			long allowedMaximumDelayTimeInSeconds = Duration.ofMinutes(
					Objects.requireNonNull(MelnevoSystemProperties.S3_CHANGE_RETRIEVER_MAXIMUM_BLOCK_TIME_MINUTES.getValue())
			).toSeconds();

			// The configured maximum is in minutes and is converted to seconds to compare with the
			// accumulated sum, so a limit of 3 minutes (180s) still allows the third retry (160s)
			// but not the fourth (460s).
			if (allowedMaximumDelayTimeInSeconds >= accumulatedDelayTimeInSeconds) {
				Duration nextPlannedDelay = delayTimeHistoryIncludingNextPlannedDelay.getLast();

				// ... and request a change retriever re-schedule.
				Instant earliestNextScheduleInstant = DateTimeUtils.now().plus(nextPlannedDelay);
				// Throwing ends the collection without returning revisions, so the caller retries
				// no earlier than the planned delay from now.
				throw new RescheduleRequestedException("Failed to resolve revisions."
						+ " This may happen shortly after project import and should be resolved on the next run.",
						earliestNextScheduleInstant);
			} else {
				LOGGER.warn("Exceeded maximum accumulated blocking time for retry attempts to match paths\n"
								+ "(planned: {}s, allowed: {}s).\n"
								+ "The change retriever will no longer be re-scheduled proactively to pick\n"
								+ "these up. If the information required to match the paths should appear at\n"
								+ "a later point (e.g., by integrating additional code repository revisions),\n"
								+ "then the paths will still be matched at that time (potentially resulting\n"
								+ "in a rollback).",
						accumulatedDelayTimeInSeconds,
						allowedMaximumDelayTimeInSeconds);
			}
		} catch (StorageException e) {
			LOGGER.warn("Failed to register unmatched paths", e);
		}
	}

	/**
	 * Checks whether the archive is a duplicate from this revision and we only want to import the newest. Also remember
	 * the archive name
	 */
	private boolean isDuplicateInRevision(String fullPath, ArtifactStoreItemData item, CommitDescriptor commit,
										  SetMap<CommitDescriptor, String> knownSimpleNamesByCommit) throws RepositoryException {
		// SetMap.add returning false means the same prefix and name was already recorded for this
		// commit by a newer item.
		if (repositoryInfo.isFilterDuplicateArchivesPerRevision()
				&& !knownSimpleNamesByCommit.add(commit, determineNameForDuplicationFiltering(item))) {
			LOGGER.debug("Full path '{}' was discarded due to newer archive for {}/{}", fullPath, commit,
					determineNameForDuplicationFiltering(item));
			debugWriter.println(fullPath + " -> discarded due to newer archive for " + commit + "/" +
					determineNameForDuplicationFiltering(item));
			return true;
		}
		return false;
	}

	/**
	 * Check if the determined name for the foreign connector identifier matches the name from the repository
	 *
	 * @return true if it matches, else false
	 */
	private boolean foreignConnectorIdentifierMatches(String fullPath) throws RepositoryException {
		Optional<String> repository = repositoryInfo.determineRepository(fullPath);
		// An absent repository in the path is accepted; only a determined repository that differs
		// from the configured identifier excludes the path.
		if (!repository.isEmpty() && !repository.get().equals(repositoryInfo.getForeignConnectorIdentifier())) {
			LOGGER.debug("Full path '{}' -> connector identifier {} did not match" +
							" connector identifier for revision interpretation {}.",
					fullPath, repository.get(), repositoryInfo.getForeignConnectorIdentifier());
			debugWriter.println(fullPath + " -> connector identifier did not match, hence ignored");
			return false;
		}
		return true;
	}


	/**
	 * Check if a path suffix is defined in the repository and if that suffix matches the given path name
	 *
	 * @return true if the path name matches else false
	 */
	private boolean pathSuffixMatches(String fullPath) {
		// Without a configured suffix every path passes.
		if (repositoryInfo.hasPathSuffix() && !fullPath.endsWith(repositoryInfo.getPathSuffix())) {
			LOGGER.debug("Full path '{}' did not match configured path suffix {}, hence ignored", fullPath,
					repositoryInfo.getPathSuffix());
			debugWriter.println(fullPath + " -> path suffix did not match, hence ignored");
			return false;
		}
		return true;
	}

	/** Determines the name to use for filtering archives with duplicate names within a revision. */
	private String determineNameForDuplicationFiltering(ArtifactStoreItemData item) throws RepositoryException {
		// Items without a file prefix share the marker "#NONE#", so they are still distinguished
		// by item name alone within a commit.
		return repositoryInfo.determineFilePrefix(item.getFullPath()).orElse("#NONE#") + ":" + item.name;
	}

	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		String branchName;
		try {
			branchName = repositoryInfo.determineBranchName(fullPath, this.defaultBranchName);
		} catch (ExtractionFailedException e) {
			LOGGER.atDebug().withThrowable(e).log("Failed to determine branch for {}. Continuing without branch.", fullPath);
			return Optional.empty();
		}
		// The branch is determined with the default branch name as fallback before the inclusion
		// predicate is applied.
		if (!this.isBranchIncluded.test(branchName)) {
			LOGGER.debug("Failed to determine branch for {}: Branch name {} is not included.", fullPath, branchName);
			return Optional.empty();
		}
		return Optional.of(branchName);
	}

	private record ArtifactStoreRevisionWithType(ArtifactStoreRevision artifactStoreRevision, ERevisionType type) {
	}
}
