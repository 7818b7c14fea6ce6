package com.melnevo.index.tracking;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;

/**
 * Coordinates finding ID resolution. IDs are first resolved remotely via {@link RemoteFindingIdResolver}; the
 * remaining findings are then resolved locally via {@link LocalFindingIdResolver}. Colliding assignments are
 * reported by {@link DuplicateFindingIdDetector}.
 *
 * <p>This class also transfers blacklist entries from the branch-agnostic blacklist index and persists the
 * characteristics of findings used for local resolution.
 */
public class FindingIdManager {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TEMP_ID_PREFIX = "TEMP_ID";

	/**
	 * Branch-agnostic blacklist index.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	@StepParameterObject
	private RemoteFindingIdResolver remoteResolver = new RemoteFindingIdResolver();

	@StepParameterObject
	private LocalFindingIdResolver localResolver = new LocalFindingIdResolver();

	private int tempIdCounter = 0;

	/**
	 * Lets tests inject indexes directly. The no-argument constructor leaves the indexes to be
	 * injected as step parameters.
	 */
	@TestOnly
	/* package */ FindingIdManager(FindingIdentificationIndex findingIdentificationIndex,
								   BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex,
								   ServerOptionIndex serverOptionIndex,
								   ProjectAnalysisProgressIndex projectAnalysisProgressIndex,
								   RemoteTrackingStateIndex remoteTrackingStateIndex) {
		this.crossBranchBlacklistIndex = crossBranchBlacklistIndex;
		this.remoteResolver = new RemoteFindingIdResolver(
				serverOptionIndex,
				projectAnalysisProgressIndex,
				remoteTrackingStateIndex
		);

		this.localResolver = new LocalFindingIdResolver(findingIdentificationIndex);
	}

	public FindingIdManager() {
	}

	/**
	 * Initializes the local resolver with the name of the default branch.
	 */
	public void init(String defaultBranchName) {
		// Needs to be called before determineIds so that local resolution knows the default
		// branch.
		localResolver.init(defaultBranchName);
	}

	/**
	 * Generates a temporary ID for findings.
	 */
	public String getNextTempId() {
		// The counter belongs to the instance and is not synchronized, so IDs are unique only per
		// manager and per thread. The first ID is "TEMP_ID0", then "TEMP_ID1", and so on.
		return TEMP_ID_PREFIX + tempIdCounter++;
	}

	/**
	 * Determines IDs for untracked findings, first remotely and then locally.
	 *
	 * @param findings                             the untracked findings at the current commit
	 * @param findingsAddedInBranch                findings whose IDs are already in use
	 * @param trackedElementByUniformPathMap       tracked elements by uniform path
	 * @param currentCommit                        the currently analyzed commit
	 * @param trackedFindingsIdIndex               index to access tracked findings by ID
	 * @param projectId                            the project ID
	 * @param trackedBaselineIds                   IDs of tracked baseline findings, which are already in use
	 * @param findingIdsReleasedByCommitForGroupId supplier of the finding IDs released by the commit
	 * @return a map from old to new finding IDs.
	 */
	public Map<String, String> determineIds(List<TrackedFinding> findings,
											List<TrackedFinding> findingsAddedInBranch,
											Map<String, TrackedElement> trackedElementByUniformPathMap,
											CommitDescriptor currentCommit,
											TrackedFindingsByIdIndex trackedFindingsIdIndex,
											PublicProjectId projectId,
											Set<String> trackedBaselineIds,
											Supplier<Set<String>> findingIdsReleasedByCommitForGroupId) throws StorageException {
		LOGGER.debug("About to determine IDs for {} untracked findings at commit {}", findings.size(), currentCommit);

		// Working copy of the input. The remote resolver is handed both lists and presumably takes
		// resolved findings out of this one, so only the remaining findings reach the local
		// resolver. The original list is still needed afterwards to report collisions across all
		// findings.
		List<TrackedFinding> findingsToBeAnalyzed = new ArrayList<>(findings);
		Map<String, String> oldToNewFindingIdMap = new HashMap<>();
		Map<String, List<String>> remoteCandidatesByFindingId = new HashMap<>();
		// Filled by the remote resolver and read after it returns. It may still be empty, so later
		// steps receive whatever get() gives, possibly null.
		var remoteBloomFilterHolder = new AtomicReference<ByteArrayBloomFilter>();
		var duplicateDetector = new DuplicateFindingIdDetector();

		remoteResolver.resolve(
				findings,
				findingsToBeAnalyzed,
				trackedFindingsIdIndex,
				trackedBaselineIds,
				findingIdsReleasedByCommitForGroupId,
				currentCommit,
				projectId,
				oldToNewFindingIdMap,
				remoteCandidatesByFindingId,
				remoteBloomFilterHolder
		);

		// Remember which IDs were assigned by the remote resolution
		duplicateDetector.recordSources(oldToNewFindingIdMap.values(), EFindingIdSource.REMOTE);

		// IDs that local resolution must not hand out again: IDs of findings added in this branch,
		// tracked baseline IDs and IDs just assigned remotely. This has to be built after remote
		// resolution so that those IDs are already in the map.
		var usedIds = CollectionUtils.mapToSet(findingsAddedInBranch, TrackedFinding::getId);
		usedIds.addAll(trackedBaselineIds);
		usedIds.addAll(oldToNewFindingIdMap.values());

		LOGGER.debug(
				"Running local tracking for {} findings ({} already resolved remotely), usedIds size: {}",
				findingsToBeAnalyzed.size(),
				oldToNewFindingIdMap.size(),
				usedIds.size()
		);

		localResolver.resolve(
				findingsToBeAnalyzed,
				trackedElementByUniformPathMap,
				currentCommit,
				trackedFindingsIdIndex,
				usedIds,
				oldToNewFindingIdMap,
				remoteCandidatesByFindingId,
				remoteBloomFilterHolder.get(),
				duplicateDetector
		);

		// Runs last, over all input findings, so it sees the final remote and local assignments
		// together.
		duplicateDetector.reportCollidingAssignments(
				findings,
				oldToNewFindingIdMap,
				trackedFindingsIdIndex,
				currentCommit,
				remoteBloomFilterHolder.get(),
				findingIdsReleasedByCommitForGroupId
		);

		return oldToNewFindingIdMap;
	}

	/**
	 * Transfers entries of the branch-agnostic blacklist to the given blacklist index if the finding is tracked or a
	 * new finding ID candidate, and the entry is not older than the current entry and not newer than the given
	 * timestamp.
	 *
	 * @param blacklistIndex             the index to store the transferred entries in
	 * @param trackedFindingsByIdIndex   the index to look up tracked findings
	 * @param currentTimestamp           the timestamp up to which entries are transferred
	 * @param newFindingIdCandidates     the new finding ID candidates
	 */
	/* package */ void transferAllCrossBranchBlacklist(FindingBlacklistIndex blacklistIndex,
														 TrackedFindingsByIdIndex trackedFindingsByIdIndex, long currentTimestamp,
														 Set<String> newFindingIdCandidates) throws StorageException {
		List<FindingBlacklistInfo> crossBranchBlacklistInfos = crossBranchBlacklistIndex.getAllExistingBlacklistInfos();
		List<String> blacklistInfoIds = CollectionUtils.map(crossBranchBlacklistInfos, FindingBlacklistInfo::getFindingId);
		List<FindingBlacklistInfo> currentBranchBlacklistInfos = blacklistIndex.getBlacklistInfos(blacklistInfoIds);
		List<TrackedFinding> trackedFindings = trackedFindingsByIdIndex.getFindings(blacklistInfoIds);
		PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
		// All three lists are indexed by position. This relies on both lookups returning one
		// element per requested ID, in the same order, with null where nothing exists.
		for (int i = 0; i < blacklistInfoIds.size(); i++) {
			// Entries for IDs that are neither tracked on this branch nor new candidates are
			// skipped, so blacklisting does not leak onto unrelated findings.
			if (trackedFindings.get(i) == null && !newFindingIdCandidates.contains(blacklistInfoIds.get(i))) {
				continue;
			}

			FindingBlacklistInfo crossBranchBlacklistInfo = crossBranchBlacklistInfos.get(i);
			FindingBlacklistInfo currentBranchBlacklistInfo = currentBranchBlacklistInfos.get(i);
			// An entry is copied only if the current branch has none, or if the cross-branch entry
			// supersedes the existing one. The timestamp check then drops entries newer than the
			// analyzed state.
			if (currentBranchBlacklistInfo == null || crossBranchBlacklistInfo.supersedes(currentBranchBlacklistInfo)) {
				if (crossBranchBlacklistInfo.getTimestamp() <= currentTimestamp) {
					newBlackListInfos.add(crossBranchBlacklistInfo.getFindingId(), crossBranchBlacklistInfo);
				}
			}
		}
		// Everything is written in one call at the end, even if the list is empty.
		blacklistIndex.setBlacklistInfos(newBlackListInfos);
	}

	/**
	 * Transfers the branch-agnostic blacklist entries of the given candidates to the given blacklist index, unless
	 * they are newer than the given timestamp or tolerated externally.
	 */
	/* package */ void transferBlacklistIfNeeded(List<String> candidates,
												   FindingBlacklistIndex blacklistIndex, long currentTimestamp) throws StorageException {
		// Read positionally: element i belongs to candidates.get(i) and is null if there is no
		// entry.
		List<FindingBlacklistInfo> blacklistInfos = crossBranchBlacklistIndex.getExistingBlacklistInfos(candidates);
		PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
		for (int i = 0; i < candidates.size(); i++) {
			FindingBlacklistInfo info = blacklistInfos.get(i);
			// Missing entries, entries newer than currentTimestamp and entries tolerated
			// externally are all skipped. Equal timestamps are still transferred.
			if (info != null && info.getTimestamp() <= currentTimestamp && !info.isToleratedExternally()) {
				newBlackListInfos.add(candidates.get(i), blacklistInfos.get(i));
			}
		}
		blacklistIndex.setBlacklistInfos(newBlackListInfos);
	}

	/* package */ static String getFindingLocationDescription(IndexFinding finding) {
		return LocalFindingIdResolver.getFindingLocationDescription(finding);
	}

	/**
	 * Persists the characteristics used for finding-to-finding linking.
	 */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
											   Map<String, TrackedElement> trackedElementByUniformPath) throws org.solmerio.engine.persistence.store.StorageException {
		localResolver.persistFindingsCharacteristics(findingsByUniformPath, trackedElementByUniformPath);
	}

}
