package com.melnevo.index.findings.calculation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Provides methods needed to compute finding deltas.
 */
public class FindingDeltaCalculator {

	/**
	 * Computes the delta between the findings at the end commit and those identified as already existing at the start.
	 *
	 * @param uniformPath
	 *            Finding delta will be restricted to findings occurring at these paths
	 * @param start
	 *            the start commit.
	 * @param end
	 *            the end commit.
	 * @param numericDeltaOnly
	 *            if true, the death commits of added findings and findings in changed code are not updated.
	 * @param findingsRetriever
	 *            This is the utility class for fetching findings from the findings index.
	 * @return the calculated delta.
	 */
	public static FindingDelta computeUnfilteredDelta(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, boolean numericDeltaOnly, IFindingsRetriever findingsRetriever) throws StorageException {
		// Findings alive at the end commit, keyed by finding id, restricted to the given path.
		Map<String, TrackedFinding> endFindingsAtUniformPath = findingsRetriever.getFindingsById(uniformPath, end);
		// An end finding counts as pre-existing only if it is found and alive at start; these ids
		// are excluded from the added findings.
		Set<String> endFindingIDsExistingAtStart = calculateEndFindingsAtStart(start, findingsRetriever,
				endFindingsAtUniformPath);
		Map<String, TrackedFinding> startFindingsAtUniformPath = findingsRetriever.getFindingsById(uniformPath, start);
		// Removed findings are start findings missing at the end, judged only by id within the
		// same path.
		Set<String> commonStartAndEndFindings = CollectionUtils.intersectionSet(startFindingsAtUniformPath.keySet(),
				endFindingsAtUniformPath.keySet());
		Map<String, TrackedFinding> addedFindings = CollectionUtils.copyWithEntriesRemoved(endFindingsAtUniformPath,
				endFindingIDsExistingAtStart);
		Map<String, TrackedFinding> removedFindings = CollectionUtils.copyWithEntriesRemoved(
				startFindingsAtUniformPath, commonStartAndEndFindings);
		// Only end findings that already existed at start can be findings in changed code, so
		// added findings never show up here too.
		List<TrackedFinding> findingsInChangedCodeOrSpecItems = getFindingsInChangedCodeOrSpecItems(
				start.getTimestamp(), end, findingsRetriever, endFindingsAtUniformPath, endFindingIDsExistingAtStart);

		// Death commits are written back only when the caller wants more than counts; this changes
		// stored findings as a side effect.
		if (!numericDeltaOnly) {
			updateDeathCommits(end, addedFindings.values(), findingsInChangedCodeOrSpecItems,
					findingsRetriever.getFindingIds(uniformPath, CommitDescriptor.latestOnBranch(end.getBranchName())),
					findingsRetriever);
		}

		return FindingDelta.create(addedFindings.values(), findingsInChangedCodeOrSpecItems, removedFindings.values());
	}

	/**
	 * Calculates end findings that have already existed at {@code start}.
	 */
	private static @NonNull Set<String> calculateEndFindingsAtStart(CommitDescriptor start,
			IFindingsRetriever findingsRetriever, Map<String, TrackedFinding> endFindings) throws StorageException {
		List<TrackedFinding> endFindingsThatExistedAtStart = findingsRetriever
				.getFindings(endFindings.keySet().stream().toList(), start);
		// The retriever may return null for ids unknown at start; these and dead findings count as
		// not existing at start.
		return endFindingsThatExistedAtStart.stream().filter(finding -> finding != null && finding.isAlive())
				.map(TrackedFinding::getId).collect(Collectors.toSet());
	}

	/**
	 * Updates the death commit info of the added findings and findings in changed code that no longer exist at the
	 * head of the end commit's branch.
	 */
	private static void updateDeathCommits(CommitDescriptor end, Collection<TrackedFinding> filteredAddedFindings,
			Collection<TrackedFinding> filteredChangedCodeFindings, Set<String> headFindings,
			IFindingsRetriever findingsRetriever) throws StorageException {
		List<TrackedFinding> findingsToUpdate = CollectionUtils.unionList(filteredAddedFindings,
				filteredChangedCodeFindings);
		// Keeps only findings absent from the head of the end commit's branch, since findings
		// still present there have not died.
		findingsToUpdate = CollectionUtils
				.filter(findingsToUpdate, finding -> !headFindings.contains(finding.getId()));
		findingsRetriever.updateDeathCommits(findingsToUpdate, end.getBranchName());
	}

	/**
	 * Retrieves the list of findings in changed code or spec items after the start timestamp up to the end commit.
	 */
	private static List<TrackedFinding> getFindingsInChangedCodeOrSpecItems(long exclusiveStartTimestamp,
			CommitDescriptor end, IFindingsRetriever findingsRetriever, Map<String, TrackedFinding> findings,
			Set<String> commonFindingIDs) throws StorageException {
		// Assumes every common id is a key of the given map; a missing one would yield a null
		// element.
		List<TrackedFinding> commonFindings = commonFindingIDs.stream().map(findings::get).toList();
		// The start commit itself must not count as change, so changes are searched from one
		// millisecond after it, e.g. start 1000 gives 1001.
		long inclusiveStartTimestamp = exclusiveStartTimestamp + 1L;
		return findingsRetriever.getFindingsInChangedCode(inclusiveStartTimestamp, end, commonFindings);
	}
}
