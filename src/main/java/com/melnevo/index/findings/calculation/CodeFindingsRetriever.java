package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Transforms data from a {@link ProjectStorageSystem} to collections of findings. */
public class CodeFindingsRetriever implements IFindingsRetriever {

	/**
	 * Above this many input findings, all blacklisted ids are loaded in one request and
	 * intersected in memory instead of being looked up id by id.
	 */
	private static final int RETRIEVE_ALL_THRESHOLD = 10000;
	protected final ProjectStorageSystem projectStorageSystem;

	public CodeFindingsRetriever(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Returns the aggregated findings for an architecture node (leaf or aggregated). */
	@Override
	public List<TrackedFinding> getFindings(@NonNull UniformPath uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		PairList<String, List<TrackedFinding>> findings = FindingsServiceUtils
				.getFindingsArchitectureAware(projectStorageSystem, historyAccessOption, uniformPath.toString());
		List<TrackedFinding> result = new ArrayList<>();
		// Only the finding lists are used; the paths paired with them are ignored, and findings
		// keep the order of the pairs.
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				// Findings located on work item paths are dropped, so the result holds code
				// findings only.
				if (!WiaUtils.isWorkItemPath(finding.getLocation().getUniformPath())) {
					result.add(finding);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the findings corresponding to the given ids. For ids that do not exist in this store, null will be
	 * returned in the result.
	 */
	@Override
	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds, @NonNull CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TrackedFindingsByIdIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);
		// The result has one entry per requested id, in request order, with null where the store
		// has no finding for an id.
		return findingsIndex.getFindings(findingIds);
	}

	/**
	 * Filters the given findings to those located in code changed between the given startTimestamp (should be
	 * precisely before the earliest findings were created) and the end commit.
	 */
	@Override
	public <T extends TrackedFinding> List<T> getFindingsInChangedCode(
			long startTimestamp,
			@NonNull CommitDescriptor end,
			List<T> commonFindings
	) throws StorageException {
		CodeChangeIndex codeChangeIndex =
				projectStorageSystem.openProjectIndex(CodeChangeIndex.class, HistoryAccessOption.readCommit(end));
		// The index is read as of the end commit, and startTimestamp bounds the changes
		// considered, so a later start can drop findings whose code changed earlier.
		return codeChangeIndex.reduceToFindingsInChangedCode(commonFindings, startTimestamp);
	}

	/** Sets the death commits of the given findings that were removed on the head of the given branch. */
	@Override
	public void updateDeathCommits(List<? extends TrackedFinding> findings, @NonNull String branch)
			throws StorageException {
		projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(branch))
				.updateDeathCommits(findings);
	}

	/** Returns information about blacklisted findings for the given collection of findings. */
	@Override
	public Map<String, FindingBlacklistInfo> getFlaggedFindings(
			Collection<TrackedFinding> findings,
			@NonNull CommitDescriptor commit
	) throws StorageException {
		FindingBlacklistIndex blacklistIndex =
				projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, HistoryAccessOption.readCommit(commit));

		List<String> findingIds;
		// For a large collection, ids not in the blacklist are filtered out locally, so only
		// blacklisted ids go to getBlacklistInfos; below the threshold every id is passed and
		// unknown ones come back as null.
		if (findings.size() > RETRIEVE_ALL_THRESHOLD) {
			// Load all in one request, then filter for relevant ids later
			Set<String> allFindingIds = new HashSet<>(blacklistIndex.getAllFindingIds());
			findingIds = findings.stream().map(TrackedFinding::getId).filter(allFindingIds::contains).toList();
		} else {
			findingIds = CollectionUtils.map(findings, TrackedFinding::getId);
		}

		// Null infos are dropped. Collectors.toMap throws IllegalStateException if two infos share
		// a finding id, for example when the input holds the same finding twice.
		return blacklistIndex.getBlacklistInfos(findingIds).stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));
	}
}
