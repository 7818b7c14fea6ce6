package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.utils.HistoryUtils;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Lookups of the most recent change to an element and of the most recent commit of a given type,
 * based on the element history, repository log and commit descriptor indexes.
 */
public final class RepositoryLastChangeUtils {

	/**
	 * Length of the initially searched history (in milliseconds).
	 */
	@VisibleForTesting
	public static final long INITIAL_SEARCHED_HISTORY_LENGTH_IN_MILLIS = Duration.ofDays(1).toMillis();

	/**
	 * The searched history grows by this factor each time that searching it was not successful.
	 */
	private static final long SEARCHED_HISTORY_GROWTH_FACTOR = 8;

	/**
	 * The maximum length of a single search for the last change (in milliseconds).
	 */
	private static final long MAXIMUM_SEARCHED_HISTORY_LENGTH_IN_MILLIS = Duration.ofDays(100).toMillis();

	/**
	 * Returns the informations about the last change to the element with the given uniform path name.
	 * <p>
	 * If no history entry or no log entry is found then {@link Optional#empty()} is returned.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastChangeForElement(String uniformPath,
			CommitDescriptor endCommit, boolean excludeNonCodeCommits, ProjectStorageSystem projectStorageSystem,
			Logger logger) throws StorageException {

		ElementHistoryIndex elementHistoryIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		ElementHistoryEntry lastEntry = elementHistoryIndex.getHistoryEntry(uniformPath);
		if (lastEntry == null) {
			return Optional.empty();
		}
		RepositoryLogIndex repoLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntryAggregate result = repoLogIndex.getEntry(lastEntry.getCommit());
		if (result == null) {
			return Optional.empty();
		}
		// When the latest history entry is an external upload or a non-code commit, the fast
		// lookup is not enough and the raw element history is walked back slice by slice.
		if (excludeNonCodeCommits && !isCodeChange(lastEntry, result)) {
			return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
		} else {
			return Optional.of(result);
		}
	}

	/**
	 * A change counts as code only if it is not an external analysis upload and its log entry
	 * names a connector that is a code commit connector.
	 */
	private static boolean isCodeChange(ElementHistoryEntry historyEntry, RepositoryLogEntryAggregate logEntry) {
		return historyEntry.getChangeType() != EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD
				&& logEntry.containsConnectorIdentifier(ExternalUploadUtils::isCodeCommit);
	}

	/**
	 * Returns the logged properties from the last repository entry of the given type.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfType(CommitDescriptor endCommit,
			ECommitType commitType, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openIndex(RepositoryLogIndex.class);
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openIndex(CommitDescriptorIndex.class);
		return findLastRepositoryEntryOfType(endCommit, Set.of(commitType), repositoryLogIndex, commitDescriptorIndex);
	}

	private static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfType(CommitDescriptor endCommit,
			Set<ECommitType> commitTypes, RepositoryLogIndex repositoryLogIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// do a reverse depth-first search for the last commit which contains the given commit types
		LinkedList<CommitDescriptor> worklist = new LinkedList<>();
		// Depth-first over parents: with merges the first match found follows the last pushed
		// parent, which is not necessarily the most recent commit by timestamp.
		worklist.push(endCommit);
		while (!worklist.isEmpty()) {
			CommitDescriptor work = worklist.pop();
			@Nullable
			ParentedCommitDescriptor workCommitDescriptor = commitDescriptorIndex.getCommit(work);
			// A commit missing from the descriptor index ends the whole search, even if other
			// parents are still queued.
			if (workCommitDescriptor == null) {
				// CommitDescriptorIndex seems incomplete so we can't go further. We've found nothing
				return Optional.empty();
			}
			@Nullable RepositoryLogEntryAggregate workCommitLog = repositoryLogIndex.getEntry(work);
			if (workCommitLog != null && CollectionUtils.containsAny(workCommitLog.getCommitTypes(), commitTypes)) {
				return Optional.of(workCommitLog);
			}
			// Commits reachable through several parents may be visited more than once, since no
			// visited set is kept.
			workCommitDescriptor.getParentCommits().forEach(worklist::push);
		}
		return Optional.empty();
	}

	/**
	 * Walks back along the branch of the given end commit and returns the first log entry of the given type. If no
	 * such log entry is found then {@link Optional#empty()} is returned.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastRepositoryEntryOfTypeOnBranch(
			CommitDescriptor endCommit, ECommitType commitType, CommitDescriptorIndex commitDescriptorIndex,
			RepositoryLogIndex repositoryLogIndex)
			throws StorageException {
		// Unlike the parent-based search, this walks only the timeline of the end commit's branch,
		// one actual commit at a time.
		for (Optional<CommitDescriptor> commitDescriptor = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(endCommit, 0); commitDescriptor.isPresent(); commitDescriptor = commitDescriptorIndex
				.getFirstActualCommitBefore(commitDescriptor.get(), 0)) {
			CommitDescriptor commit = commitDescriptor.get();
			@Nullable RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
			if (logEntry != null && logEntry.getCommitTypes().contains(commitType)) {
				return Optional.of(logEntry);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the commit of the last repository log entry of the given type.
	 */
	public static Optional<CommitDescriptor> findLastCommitOfType(CommitDescriptor endCommit,
			ECommitType commitType, RepositoryLogIndex repositoryLogIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		return findLastCommitOfType(endCommit, Set.of(commitType), repositoryLogIndex, commitDescriptorIndex);
	}

	public static Optional<CommitDescriptor> findLastCommitOfType(CommitDescriptor endCommit, Set<ECommitType> commitTypes,
			RepositoryLogIndex repositoryLogIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		Optional<RepositoryLogEntryAggregate> result = findLastRepositoryEntryOfType(endCommit, commitTypes,
				repositoryLogIndex, commitDescriptorIndex);
		return result.map(CommitAssociatedObjectBase::getCommit);
	}

	/**
	 * Just like
	 * {@link #findLastChangeForElement(String, CommitDescriptor, boolean, ProjectStorageSystem, Logger)} but with the
	 * additional filter that it does not return anything from external uploads.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastChangeForElementExcludingExternalUploads(
			String uniformPath, CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex,
			ProjectStorageSystem projectStorageSystem, Logger logger) throws StorageException {
		return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem,
				logger);
	}

	/**
	 * Finds the last non-externally-uploaded commit in history of the given element by checking the RepositoryLogIndex
	 * for entries in the element's history. The history is searched in slices of growing length.
	 */
	private static Optional<RepositoryLogEntryAggregate> findCodeCommitInRawStore(String uniformPath,
			CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex,
			ProjectStorageSystem projectStorageSystem, Logger logger) throws StorageException {

		IBranchingLayer elementHistoryBranchingLayer = projectStorageSystem.openBranchingLayer("elementhistory",
				ElementHistoryIndex.class);
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// Null when no actual commit exists at or before the end commit; the loop is then skipped
		// and an error is logged.
		CommitDescriptor sliceStart = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit, 0)
				.orElse(null);

		long sliceLength = INITIAL_SEARCHED_HISTORY_LENGTH_IN_MILLIS;
		// The slice loop stops once a slice's continuation commit is null or has a timestamp of
		// zero or less, so the search always ends at the start of history instead of looping on
		// it.
		while (sliceStart != null && sliceStart.getTimestamp() > 0) {
			// Clamped at zero so the lower boundary never goes negative when the slice reaches
			// back past the first timestamp.
			long lowestTimestampBoundary = Math.max(0, sliceStart.getTimestamp() - sliceLength);
			HistoryUtils.EntryHistorySlice<ElementHistoryEntry> slice =
					HistoryUtils.getEntryHistorySlice(uniformPath, sliceStart, lowestTimestampBoundary,
							commitDescriptorIndex, elementHistoryBranchingLayer);
			Optional<RepositoryLogEntryAggregate> codeCommit = findCodeCommit(slice.values(), repoLogIndex, logger);
			if (codeCommit.isPresent()) {
				return codeCommit;
			}
			sliceStart = slice.continuationCommit();
			// Slices grow from one day by a factor of eight (1, 8, 64, then capped at 100 days),
			// so recent changes are found cheaply while old ones still need only a few reads.
			sliceLength = Math.min(sliceLength * SEARCHED_HISTORY_GROWTH_FACTOR,
					MAXIMUM_SEARCHED_HISTORY_LENGTH_IN_MILLIS);
		}
		// Reached when the whole history was searched without finding a code change, including an
		// element with no history at all.
		logger.error("Did not find last change for " + uniformPath);
		return Optional.empty();
	}

	private static Optional<RepositoryLogEntryAggregate> findCodeCommit(
			List<ElementHistoryEntry> elementHistory, RepositoryLogIndex repoLogIndex, Logger logger)
			throws StorageException {
		List<CommitDescriptor> commits = elementHistory.stream().map(CommitAssociatedObjectBase::getCommit)
				.collect(Collectors.toList());
		List<RepositoryLogEntryAggregate> logEntries = repoLogIndex.getEntries(commits);
		// Relies on getEntries returning one entry per requested commit in the same order, with
		// null for commits that have no log entry.
		for (int i = 0; i < commits.size(); ++i) {
			if (logEntries.get(i) == null) {
				// Commits without a log entry are reported and skipped
				logger.error("No repository log entry found for commit " + commits.get(i));
				continue;
			}
			// Entries are checked in slice order, so the first code change found is returned.
			if (isCodeChange(elementHistory.get(i), logEntries.get(i))) {
				return Optional.of(logEntries.get(i));
			}
		}
		return Optional.empty();
	}

	/**
	 * Utility class; instantiation always fails.
	 */
	private RepositoryLastChangeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
