/*
 * Answers finding queries for spec item paths by spreading each one over every spec item branch
 * that the requested branch maps to. A branch-to-branches function, built in create with a
 * per-instance cache, drives forEachSpecItemBranch, which opens a project index at the commit's
 * timestamp on each mapped branch and merges the results into one list or map. updateDeathCommits
 * writes at each mapped branch's head instead. The churn filter keys change info by uniform path
 * and keeps only findings in edited, moved or copied items.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * {@link IFindingsRetriever} for spec item paths.
 */
public class SpecItemFindingsRetriever implements IFindingsRetriever {

	/**
	 * Creates a new {@link SpecItemFindingsRetriever} instance that can be used to query tracked findings of spec
	 * items.
	 */
	public static SpecItemFindingsRetriever create(PublicProjectId publicProjectId, IndexLayer indexLayer,
												   ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// Results are reused for repeated branch names, so the mapped branches are looked up at
		// most once per successful call for each branch within one created retriever.
		Map<String, Set<String>> specItemBranchesCache = new HashMap<>();
		return new SpecItemFindingsRetriever(projectStorageSystem, branch ->
				CollectionUtils.computeIfAbsentWithException(specItemBranchesCache, branch,
						$ -> SpecItemUtils.getPossibleSpecItemBranches(branch, publicProjectId, indexLayer)));
	}

	/** The {@link ProjectStorageSystem} for which this retriever gathers findings from. */
	private final ProjectStorageSystem projectStorageSystem;

	/** Maps a branch name to the possible spec item branches from which to retrieve the tracked findings. */
	private final FunctionWithException<String, Set<String>, StorageException> possibleSpecItemBranches;

	private SpecItemFindingsRetriever(ProjectStorageSystem projectStorageSystem,
									  FunctionWithException<String, Set<String>, StorageException> possibleSpecItemBranches) {
		this.projectStorageSystem = projectStorageSystem;
		this.possibleSpecItemBranches = possibleSpecItemBranches;
	}

	@Override
	public List<TrackedFinding> getFindings(@NonNull UniformPath uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException {
		// Non-spec paths are rejected, except the code root, which is swapped for the spec item
		// root so a whole-project query still works.
		if (uniformPath.getType() != UniformPath.EType.SPEC_ITEM) {
			if (uniformPath.isRoot() && uniformPath.isCodePath()) {
				// Treat the code root as the spec item root.
				uniformPath = UniformPath.root(UniformPath.EType.SPEC_ITEM);
			} else {
				throw new IllegalArgumentException(
						"Can only provide findings for '%s' paths, but got: %s".formatted(UniformPath.EType.SPEC_ITEM.getPrefix(),
								uniformPath));
			}
		}

		List<TrackedFinding> findings = new ArrayList<>();
		// The lambda below can only capture effectively final variables, and uniformPath may have
		// been reassigned above.
		UniformPath finalUniformPath = uniformPath;
		forEachSpecItemBranch(commit, historyAccessOption -> {
			TrackedFindingsIndex findingsIndex =
					projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
							historyAccessOption);
			// The prefix lookup groups findings per key, so the groups are flattened here. Results
			// from several branches are appended without deduplication.
			List<TrackedFinding> specItemFindingsForCommit =
					findingsIndex.getFindingsWithKeyPrefix(finalUniformPath).values().stream().flatMap(Collection::stream)
							.toList();
			findings.addAll(specItemFindingsForCommit);
		});

		return findings;
	}

	@Override
	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds, @NonNull CommitDescriptor commit)
			throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();

		forEachSpecItemBranch(commit, historyAccessOption -> {
			TrackedFindingsByIdIndex index =
					projectStorageSystem.openProjectIndex(
							TrackedFindingsByIdIndex.class,
							historyAccessOption);

			// Null entries for unknown ids are dropped, so the result is not index-aligned with
			// findingIds: ids [a, b] with b unknown yield [a].
			List<TrackedFinding> findings = index.getFindings(findingIds);
			result.addAll(findings.stream().filter(Objects::nonNull).toList());
		});

		return result;
	}

	@Override
	public <T extends TrackedFinding> List<T> getFindingsInChangedCode(long startTimestamp,
																	   @NonNull CommitDescriptor end,
																	   List<T> commonFindings) throws StorageException {
		// The churn window runs from startTimestamp to the timestamp of the end commit, on the
		// branches mapped from the end commit's branch.
		return getFindingsInChangedSpecItems(startTimestamp, end, commonFindings);
	}

	@Override
	public void updateDeathCommits(List<? extends TrackedFinding> findings, @NonNull String branch) throws StorageException {
		for (String specItemsBranch : possibleSpecItemBranches.apply(branch)) {
			// The filter is reapplied for each branch. If an earlier branch's update set death
			// commits on these objects, they are skipped here, and once none are left the
			// remaining branches are not visited.
			List<TrackedFinding> unresolvedFindings =
					CollectionUtils.filter(findings, finding -> finding.getDeathCommit() == null);
			if (unresolvedFindings.isEmpty()) {
				// No work to do.
				return;
			}

			// Unlike the reads, this opens each branch at its head rather than at a commit
			// timestamp.
			HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(specItemsBranch);
			projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead)
					.updateDeathCommits(unresolvedFindings);
		}
	}

	@Override
	public Map<String, FindingBlacklistInfo> getFlaggedFindings(Collection<TrackedFinding> findings, @NonNull CommitDescriptor commit) throws StorageException {
		List<String> findingIds = CollectionUtils.map(findings, TrackedFinding::getId);

		Map<String, FindingBlacklistInfo> blackListedEntries = new HashMap<>();
		forEachSpecItemBranch(commit, historyAccessOption -> {
			FindingBlacklistIndex blacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
			List<FindingBlacklistInfo> blacklistInfos = CollectionUtils.filter(blacklistIndex.getBlacklistInfos(findingIds), Objects::nonNull);
			for (FindingBlacklistInfo blacklistInfo : blacklistInfos) {
				// Results are keyed by finding id, so info from a later branch replaces earlier
				// info for the same id.
				blackListedEntries.put(blacklistInfo.getFindingId(), blacklistInfo);
			}
		});

		return blackListedEntries;
	}

	/**
	 * Returns the sublist of the given findings that are located in specification elements which were edited/moved/copied
	 * between the given timestamps.
	 */
	private <T extends TrackedFinding> List<T> getFindingsInChangedSpecItems(long startTimestamp, CommitDescriptor end,
																			 List<T> commonFindings) throws StorageException {
		// Collectors.toMap throws IllegalStateException if two churn entries share a uniform path.
		// Keying by path turns each finding's check into one map lookup.
		Map<String, TokenElementChurnWithOriginInfo> uniformPathToSpecItemChurnMapping = FindingsServiceUtils.getSpecItemChurn(
				possibleSpecItemBranches.apply(end.getBranchName()), projectStorageSystem,
				startTimestamp, end.getTimestamp())
				.values().stream()
				.collect(Collectors.toMap(TokenElementChurnInfo::getUniformPath, Function.identity()));
		// Only these three change types count. A churn entry of any other type leaves the finding
		// out.
		var specItemChangeTypes = EnumSet.of(EElementHistoryChangeType.EDIT, EElementHistoryChangeType.MOVE,
				EElementHistoryChangeType.COPY);

		List<T> findingsInChangedSpecItems = new ArrayList<>();
		for (T finding : commonFindings) {
			TokenElementChurnInfo specItemChurn = uniformPathToSpecItemChurnMapping.get(finding.getLocation().getUniformPath());
			// Findings whose path has no churn entry in the window are dropped. The kept findings
			// stay in their input order.
			if (specItemChurn != null && specItemChangeTypes.contains(specItemChurn.getChangeType())) {
				findingsInChangedSpecItems.add(finding);
			}
		}

		return findingsInChangedSpecItems;
	}

	/**
	 * Each mapped branch is read at the commit's timestamp, in the set's iteration order. The
	 * generic T lets a consumer's own checked exception pass through. If no branch is mapped, the
	 * consumer never runs and callers return empty results.
	 */
	private <T extends Exception> void forEachSpecItemBranch(CommitDescriptor commit, ConsumerWithException<HistoryAccessOption, T> consumer) throws T, StorageException {
		for (String possibleConnectorBranch : possibleSpecItemBranches.apply(commit.getBranchName())) {
			var historyAccessOption = HistoryAccessOption.readTimestamp(possibleConnectorBranch,
					commit.getTimestamp());
			consumer.accept(historyAccessOption);
		}
	}
}
