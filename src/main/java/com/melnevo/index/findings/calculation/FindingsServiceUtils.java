package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.TokenElementChurnCalculator;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** Utilities of the findings services for reading tracked findings and finding churn. */
public final class FindingsServiceUtils {

	private FindingsServiceUtils() {
		// utility class
	}

	/**
	 * Returns the findings at and below the given path, by the path they are stored at. Virtual paths (e.g. of
	 * architecture views) are resolved to the code path they show.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		PairList<String, List<TrackedFinding>> result = new PairList<>();
		getFindingsVirtualPathAware(projectStorageSystem, historyAccessOption, UniformPath.parse(uniformPath))
				.forEach((path, findings) -> result.add(path.toString(), findings));
		return result;
	}

	/**
	 * Returns the findings at and below the code path the given (possibly virtual) path stands for, by the path they
	 * are stored at.
	 */
	public static Map<UniformPath, List<TrackedFinding>> getFindingsVirtualPathAware(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, UniformPath uniformPath)
			throws StorageException {
		TrackedFindingsIndex index = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		return index.getFindingsWithKeyPrefix(uniformPath.resolveToCodePath());
	}

	/**
	 * Returns the spec items changed on the given spec item branches between the two timestamps, by uniform path. If a
	 * spec item changed on several branches, the change on the branch iterated last is returned.
	 */
	public static Map<String, TokenElementChurnWithOriginInfo> getSpecItemChurn(Set<String> specItemBranches,
			ProjectStorageSystem projectStorageSystem, long startTimestamp, long endTimestamp)
			throws StorageException {
		Map<String, TokenElementChurnWithOriginInfo> result = new HashMap<>();
		for (String branch : specItemBranches) {
			result.putAll(TokenElementChurnCalculator.computeDelta(UniformPath.root(UniformPath.EType.SPEC_ITEM),
					new CommitDescriptor(branch, startTimestamp), new CommitDescriptor(branch, endTimestamp),
					EChangeEntryOrigin.ISSUE_UPDATE, projectStorageSystem));
		}
		return result;
	}

	/**
	 * Returns the aggregated finding churn of the given (linear) commits, or {@code null} if none of them has churn
	 * data.
	 */
	public static @Nullable FindingChurnList getFindingChurnListForCommits(List<CommitDescriptor> commits,
			FindingChurnListIndex churnListIndex) throws StorageException {
		List<FindingChurnList> churnLists = new ArrayList<>(churnListIndex.getEntries(commits));
		return FindingChurnList.aggregate(churnLists).orElse(null);
	}

}
