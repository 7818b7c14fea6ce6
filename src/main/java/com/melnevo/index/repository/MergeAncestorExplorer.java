package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Provides means to explore the ancestor commits of a {@link CommitDescriptor} that are included in the final
 * {@link MergeBaseInfo}.
 */
public class MergeAncestorExplorer {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MergedRevisionsFilter sourceMergedRevisionFilter;
	private final MergedRevisionsFilter targetMergedRevisionFilter;

	/**
	 * Explores merge ancestors from the perspective of the source and the target branch, using the given filter for
	 * each side.
	 */
	public MergeAncestorExplorer(MergedRevisionsFilter sourceMergedRevisionFilter,
			MergedRevisionsFilter targetMergedRevisionFilter) {
		this.sourceMergedRevisionFilter = sourceMergedRevisionFilter;
		this.targetMergedRevisionFilter = targetMergedRevisionFilter;
	}

	public Set<CommitDescriptor> exploreAncestorsOfSourceCommit(CommitDescriptor sourceCommit,
			Set<CommitDescriptor> stopCommits, Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits)
			throws RepositoryException {
		LOGGER.traceEntry("Exploring ancestors for source commit: {}", sourceCommit);
		return LOGGER.traceExit(exploreAncestors(sourceCommit, stopCommits, parentedCommits,
				sourceMergedRevisionFilter));
	}

	public Set<CommitDescriptor> exploreAncestorsOfTargetCommit(CommitDescriptor targetCommit,
			Set<CommitDescriptor> stopCommits, Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits)
			throws RepositoryException {
		LOGGER.traceEntry("Exploring ancestors for target commit: {}", targetCommit);
		return LOGGER.traceExit(exploreAncestors(targetCommit, stopCommits, parentedCommits,
				targetMergedRevisionFilter));
	}

	/**
	 * Explores the ancestors of the given start commit breadth-first and collects those commits that the filter
	 * reports as contained in a merge or on the initial branch. The parents of stop commits and of commits without
	 * parent information are not explored.
	 */
	private static Set<CommitDescriptor> exploreAncestors(CommitDescriptor startCommit,
			Set<CommitDescriptor> stopCommits, Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits,
			MergedRevisionsFilter mergedRevisionsFilter) throws RepositoryException {
		// ancestors collects the result, while exploredCommits tracks every commit ever queued so
		// each commit enters the queue at most once, even in cyclic or diamond-shaped histories.
		Set<CommitDescriptor> ancestors = new HashSet<>();
		Set<CommitDescriptor> exploredCommits = new HashSet<>();
		Queue<CommitDescriptor> commitsToExplore = new ArrayDeque<>();

		commitsToExplore.add(startCommit);
		exploredCommits.add(startCommit);
		while (!commitsToExplore.isEmpty()) {
			CommitDescriptor currentCommit = commitsToExplore.poll();
			LOGGER.trace("Currently exploring commit '{}' with current ancestors set: {}",
					currentCommit::toString,
					() -> String.join(",", ancestors.stream().map(CommitDescriptor::toString).toList()));
			ParentedCommitDescriptor parentedNext = parentedCommits.get(currentCommit);
			LOGGER.trace("Currently exploring parented commit '{}'", parentedNext);
			// Commits without parent information end the walk on this path; they are neither
			// collected nor expanded.
			if (parentedNext == null) {
				continue;
			}
			// A commit the filter accepts that is already in ancestors was reached by another
			// path, so its parents are not expanded again. Commits the filter rejects are still
			// expanded, so accepted ancestors behind them are still found.
			if (mergedRevisionsFilter.isContainedInMergeOrOnInitialBranch(parentedNext)
					&& !ancestors.add(currentCommit)) {
				LOGGER.trace("Skipping commit as it was processed in another path.");
				continue;
			}
			// Stop commits are still collected above when the filter accepts them; only their
			// parents are left unexplored.
			if (stopCommits.contains(currentCommit)) {
				LOGGER.trace("Skipping commit as it's a stop commit.");
				continue;
			}

			var toBeExploredParentCommits = calculateToBeExploredParentCommits(parentedNext, exploredCommits);
			commitsToExplore.addAll(toBeExploredParentCommits);
			// Marked as explored when queued rather than when polled, so a parent shared by two
			// queued commits is enqueued only once.
			exploredCommits.addAll(toBeExploredParentCommits);
			LOGGER.trace("Commits currently in the commitsToExplore: {}",
					() -> String.join(",", commitsToExplore.stream().map(CommitDescriptor::toString).toList()));
		}
		return ancestors;
	}

	/*
	 * The parent commits that are added to the commitsToExplore queue for further exploration should be filtered to
	 * avoid cycles. Otherwise, we can get to a state where a parented commit has a reference to itself as parent.
	 * This causes the while loop to never terminate because the commitsToExplore is never exhausted.
	 */
	private static @NonNull List<CommitDescriptor> calculateToBeExploredParentCommits(ParentedCommitDescriptor parentedNext,
			Set<CommitDescriptor> exploredCommits) {
		// Keeps only parents not yet queued. For example, with parents [A, B] and A already
		// explored, only B is returned.
		var toBeExploredParentCommits = CollectionUtils.filter(parentedNext.getParentCommits(),
				commit -> !exploredCommits.contains(commit));
		if (toBeExploredParentCommits.size() < parentedNext.getParentCommits().size()) {
			LOGGER.trace("Potential cycle avoided! Filtered out parent commits from [{}] that were already explored.",
					parentedNext);
		}
		return toBeExploredParentCommits;
	}

	/**
	 * Both sides use accept-all filters, so every reachable commit with parent information is
	 * collected.
	 */
	public static MergeAncestorExplorer getMergeAncestorExplorerWithAcceptAllFilters() {
		return new MergeAncestorExplorer(new AcceptAllMergedRevisionsFilter(null),
				new AcceptAllMergedRevisionsFilter(null));
	}
}
