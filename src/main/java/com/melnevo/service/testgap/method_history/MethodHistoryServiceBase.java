package com.melnevo.service.testgap.method_history;

import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfo.MethodPredecessor;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of the services providing the history of methods: when a method was added, modified, renamed or moved
 * (following its predecessors as recorded in the {@link MethodInfoIndex}) and when it was tested (according to the
 * {@link MethodLastTestedIndex} and cross-annotation projects).
 * <p>
 * Subclasses set the {@link #partitions}, the {@link #repositoryLogIndex} and the {@link #userAliasLookup} and call
 * {@link #initializeCrossAnnotator(Set)} before collecting entries.
 */
public abstract class MethodHistoryServiceBase extends ApiBase {

	/** Upper bound for the number of predecessor steps followed, to guard against cyclic predecessor data. */
	private static final int MAX_HISTORY_STEPS = 10_000;

	/** The test partitions to consider for test entries. */
	protected List<String> partitions = new ArrayList<>();

	/** The repository log providing author and message of the commits. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** Resolves the authors of the commits to users. */
	protected UserAliasLookup userAliasLookup;

	/** The projects whose executions are used for cross-annotation. */
	protected final List<PublicProjectId> crossAnnotationExecutionProjects = new ArrayList<>();

	/** Cache of the repository log entries by commit. */
	private final Map<CommitDescriptor, RepositoryLogEntry> repositoryLogCache = new HashMap<>();

	/** Returns the test partitions known on the given branch. */
	protected List<String> getAllPartitions(String branchName) throws StorageException {
		return new ArrayList<>(openProjectIndex(MethodLastTestedIndex.class, HistoryAccessOption.readHead(branchName))
				.getPartitions());
	}

	/** Sets the projects whose executions are used for cross-annotation. */
	protected void initializeCrossAnnotator(Set<PublicProjectId> crossAnnotationProjects) {
		crossAnnotationExecutionProjects.clear();
		crossAnnotationExecutionProjects.addAll(crossAnnotationProjects);
	}

	/**
	 * Returns the method at the given region of the file at the commit: the method with exactly this region or else
	 * the innermost method containing the region. Returns {@code null} if there is no such method.
	 */
	protected @Nullable AssociatedMethodInfo getMethodInfoAtCommit(UniformPath uniformPath, OffsetBasedRegion region,
			CommitDescriptor commit) throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, HistoryAccessOption.readCommit(commit));
		AssociatedMethodInfo best = null;
		for (AssociatedMethodInfo method : methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(List.of(uniformPath))) {
			OffsetBasedRegion methodRegion = method.getAssociatedRegion();
			if (methodRegion.equals(region)) {
				return method;
			}
			if (methodRegion.getStart() <= region.getStart() && methodRegion.getEnd() >= region.getEnd()
					&& (best == null || methodRegion.getLength() < best.getAssociatedRegion().getLength())) {
				best = method;
			}
		}
		return best;
	}

	/**
	 * Collects the change entries of the given method (since the baseline) and the test entries at the end commit.
	 *
	 * @param baselineTimestamp
	 *            changes at or before this timestamp are not reported; 0 or less reports the whole history.
	 */
	protected SortedSet<UserResolvedMethodHistoryEntry> collectMethodHistoryEntries(AssociatedMethodInfo method,
			CommitDescriptor endCommit, long baselineTimestamp) throws StorageException {
		SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<>();
		entries.addAll(collectChangeEntries(method, baselineTimestamp, endCommit.getTimestamp()));
		entries.addAll(collectTestEntries(method, endCommit));
		return entries;
	}

	/**
	 * Returns the change entries of the methods at the given locations (at the end commit) between the start and the
	 * end commit.
	 */
	protected SortedSet<UserResolvedMethodHistoryEntry> getMethodHistoryEntriesForMethodLocations(
			CommitDescriptor startCommit, CommitDescriptor endCommit, List<MethodLocation> methodLocations)
			throws StorageException {
		SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<>();
		if (methodLocations.isEmpty()) {
			return entries;
		}
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		PairList<UniformPath, OffsetBasedRegion> locations = new PairList<>();
		for (MethodLocation location : methodLocations) {
			locations.add(location.getUniformPath(), location.getRegion());
		}
		for (MethodInfo info : methodInfoIndex.getMethodInfoMapForExactPaths(locations).values()) {
			if (info instanceof AssociatedMethodInfo method) {
				entries.addAll(collectChangeEntries(method, startCommit.getTimestamp(), endCommit.getTimestamp()));
			}
		}
		return entries;
	}

	/** Returns the latest timestamp of the test entries, or -1 if there are none. */
	protected static long getLastTestedTimestamp(SortedSet<UserResolvedMethodHistoryEntry> entries) {
		long lastTested = -1;
		for (UserResolvedMethodHistoryEntry entry : entries) {
			if (entry.getMethodChangeType() == EMethodChangeType.TESTED) {
				lastTested = Math.max(lastTested, entry.getCommit().getTimestamp());
			}
		}
		return lastTested;
	}

	/**
	 * Follows the predecessors of the method (in the first parent) back in history and creates an entry for each
	 * commit that added, modified, renamed or moved the method after the baseline.
	 */
	private List<UserResolvedMethodHistoryEntry> collectChangeEntries(AssociatedMethodInfo method,
			long baselineTimestamp, long endTimestamp) throws StorageException {
		List<UserResolvedMethodHistoryEntry> entries = new ArrayList<>();
		AssociatedMethodInfo current = method;
		for (int step = 0; step < MAX_HISTORY_STEPS && current != null; step++) {
			CommitDescriptor updateCommit = current.getLastInfoUpdateCommit();
			if (updateCommit == null || updateCommit.getTimestamp() <= baselineTimestamp) {
				break;
			}
			List<MethodPredecessor> predecessors = current.getPredecessors();
			MethodPredecessor predecessor = predecessors.isEmpty() ? null : predecessors.get(0);
			AssociatedMethodInfo previous = null;
			if (predecessor != null) {
				previous = loadMethod(predecessor.parentCommit(), MethodLocation.fromIndexKey(predecessor.methodKey()));
			}
			if (updateCommit.getTimestamp() <= endTimestamp) {
				EMethodChangeType changeType = determineChangeType(current, predecessor, previous);
				if (changeType != null) {
					entries.add(createEntry(updateCommit, current, changeType, previous, null, null));
				}
			}
			if (predecessor == null || predecessor.parentCommit().getTimestamp() >= updateCommit.getTimestamp()) {
				break;
			}
			current = previous;
		}
		return entries;
	}

	/**
	 * Determines how the method changed compared to its predecessor, or {@code null} if the update of the method
	 * information was no relevant change (e.g. only the region moved because of changes elsewhere in the file).
	 */
	private static @Nullable EMethodChangeType determineChangeType(AssociatedMethodInfo method,
			@Nullable MethodPredecessor predecessor, @Nullable AssociatedMethodInfo previous) {
		if (predecessor == null) {
			return EMethodChangeType.ADDED;
		}
		if (previous != null) {
			if (!previous.getUniformPath().equals(method.getUniformPath())) {
				return EMethodChangeType.MOVED;
			}
			if (!previous.getMethodName().equals(method.getMethodName())) {
				return EMethodChangeType.RENAMED;
			}
		}
		if (method.hadARealChangeSinceItsPredecessor() || !predecessor.semanticallyEquivalent()) {
			return EMethodChangeType.MODIFIED;
		}
		return null;
	}

	/** Loads the method at the given location at the given commit, or returns {@code null}. */
	private @Nullable AssociatedMethodInfo loadMethod(CommitDescriptor commit, MethodLocation location)
			throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, HistoryAccessOption.readCommit(commit));
		PairList<UniformPath, OffsetBasedRegion> locations = new PairList<>();
		locations.add(location.getUniformPath(), location.getRegion());
		MethodInfo info = methodInfoIndex.getMethodInfoMapForExactPaths(locations).get(location);
		if (info instanceof AssociatedMethodInfo associated) {
			return associated;
		}
		return null;
	}

	/**
	 * Creates the test entries of the method: one per partition in which it was tested (at the commit of the test)
	 * and one per cross-annotation execution.
	 */
	private List<UserResolvedMethodHistoryEntry> collectTestEntries(AssociatedMethodInfo method, CommitDescriptor endCommit)
			throws StorageException {
		List<UserResolvedMethodHistoryEntry> entries = new ArrayList<>();
		MethodLastTestedIndex lastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		for (AssociatedMethodTestInfo testInfo : lastTestedIndex.getTestInfos(partitions,
				List.of(method.getLocation()))) {
			if (testInfo.getTimestamp() <= endCommit.getTimestamp()) {
				entries.add(createEntry(testInfo.getCommit(), method, EMethodChangeType.TESTED, null,
						testInfo.getPartition(), testInfo.getCommit()));
			}
		}

		if (!crossAnnotationExecutionProjects.isEmpty()) {
			CrossAnnotator crossAnnotator = CrossAnnotator.create(crossAnnotationExecutionProjects, getIndexLayer(),
					endCommit);
			Long executionTimestamp = crossAnnotator.getLastExecutionTimestamps(List.of(method.getLocation()))
					.get(method.getLocation());
			if (executionTimestamp != null) {
				CommitDescriptor executionCommit = new CommitDescriptor(endCommit.getBranchName(), executionTimestamp);
				entries.add(createEntry(executionCommit, method, EMethodChangeType.TESTED, null, null, null));
			}
		}
		return entries;
	}

	/** Creates an entry for the method at the given commit. */
	private UserResolvedMethodHistoryEntry createEntry(CommitDescriptor commit, AssociatedMethodInfo method,
			EMethodChangeType changeType, @Nullable AssociatedMethodInfo previous, @Nullable String testPartition,
			@Nullable CommitDescriptor testOriginCommit) throws StorageException {
		String originPath = null;
		String originMethodName = null;
		if (previous != null && (changeType == EMethodChangeType.MOVED || changeType == EMethodChangeType.RENAMED)) {
			originPath = previous.getUniformPath().toString();
			originMethodName = previous.getMethodName();
		}
		return new UserResolvedMethodHistoryEntry(commit, method.getUniformPath(), method.getAssociatedRegion(),
				method.getLineBasedRegion(), method.getMethodName(), getRepositoryLogEntry(commit), changeType,
				originPath, originMethodName, testPartition, testOriginCommit, List.of(), userAliasLookup);
	}

	/** Returns the repository log entry of the commit (or a dummy entry if the commit is not in the log). */
	private RepositoryLogEntry getRepositoryLogEntry(CommitDescriptor commit) throws StorageException {
		RepositoryLogEntry entry = repositoryLogCache.get(commit);
		if (entry != null) {
			return entry;
		}
		RepositoryLogEntryAggregate aggregate = null;
		if (repositoryLogIndex != null) {
			aggregate = repositoryLogIndex.getEntry(commit);
		}
		if (aggregate == null) {
			entry = RepositoryLogEntry.createDummyCodeCommitEntry(commit);
		} else {
			entry = aggregate.toAggregateLogEntryWithPrimaryConnector();
		}
		repositoryLogCache.put(commit, entry);
		return entry;
	}
}
