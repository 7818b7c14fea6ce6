package com.melnevo.index.tracking;

import com.google.common.collect.Lists;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Resolves local finding IDs to remote IDs via the remote instance, rejecting
 * remote IDs that collide with a local finding surviving this commit or that
 * collide with a local finding and are not confirmed by the remote's Bloom
 * filter snapshot.
 */
class RemoteFindingIdResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectAnalysisProgressIndex progressIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RemoteTrackingStateIndex remoteTrackingStateIndex;

	RemoteFindingIdResolver() {
	}

	@TestOnly
	RemoteFindingIdResolver(ServerOptionIndex serverOptionIndex, ProjectAnalysisProgressIndex progressIndex,
			RemoteTrackingStateIndex remoteTrackingStateIndex) {
		this.serverOptionIndex = serverOptionIndex;
		this.progressIndex = progressIndex;
		this.remoteTrackingStateIndex = remoteTrackingStateIndex;
	}

	/**
	 * Resolves finding IDs via the remote instance, rejects unavailable remote
	 * IDs against the remote's Bloom filter snapshot (or returns all remote
	 * resolutions to local tracking if there is none), and stores the snapshot
	 * in the given holder.
	 */
	void resolve(List<TrackedFinding> findings, List<TrackedFinding> findingsToBeAnalyzed,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, Set<String> trackedBaselineIds,
			Supplier<Set<String>> findingIdsReleasedByCommit, CommitDescriptor currentCommit,
			PublicProjectId projectId, Map<String, String> oldToNewFindingIdMap,
			Map<String, List<String>> remoteCandidatesByFindingId,
			AtomicReference<ByteArrayBloomFilter> remoteBloomFilterHolder) throws StorageException {
		// Must run before the activation checks so a re-analysis resets an open breaker and can
		// use remote tracking again.
		initialize(projectId);

		Optional<URI> maybeFindingLookupURL = getRemoteFindingLookupUrlIfActive(projectId);
		if (maybeFindingLookupURL.isEmpty()) {
			return;
		}

		RemoteFindingsTrackingServerOption serverOption =
				ServerOptionRegistry.getInstance().getServerOption("findings.remote-tracking",
						RemoteFindingsTrackingServerOption.class, serverOptionIndex);
		// Remote tracking is disabled here, so no IDs are resolved, but later steps may still use
		// the snapshot in the holder.
		if (serverOption == null || !serverOption.enabled) {
			// Remote tracking is disabled; still pass on any persisted snapshot.
			remoteTrackingStateIndex.getBloomFilter().ifPresent(remoteBloomFilterHolder::set);
			return;
		}

		// Stops remote tracking for history analyses where the option was switched on after the
		// initial analysis had started, so one history is not tracked half locally and half
		// remotely.
		if (!isEnabledSinceAnalysisStart(projectId)) {
			return;
		}

		RemoteFindingsRetriever remoteFindingsRetriever =
				new RemoteFindingsRetriever(projectId, serverOption, maybeFindingLookupURL.get());
		ERemoteLookupOutcome lookupOutcome =
				fetchRemoteIds(findingsToBeAnalyzed, remoteFindingsRetriever, currentCommit,
						oldToNewFindingIdMap, trackedBaselineIds, remoteCandidatesByFindingId, projectId);

		// If the remote is unavailable, only the persisted snapshot is used.
		// Otherwise, a missing snapshot opens the breaker.
		ByteArrayBloomFilter bloomFilter;
		// After a failed lookup no new filter is fetched; the breaker was already opened in
		// fetchRemoteIds, and a missing persisted snapshot sends all resolutions back to local
		// tracking.
		if (lookupOutcome == ERemoteLookupOutcome.REMOTE_UNAVAILABLE) {
			bloomFilter = remoteTrackingStateIndex.getBloomFilter().orElse(null);
		} else {
			// Fetching is attempted only when a lookup reached the remote, so a cached filter is
			// reused and a new one is persisted for later commits.
			bloomFilter = getBloomFilter(remoteFindingsRetriever).orElse(null);
			if (bloomFilter == null) {
				openBreakerAndLog(projectId,
						"Remote instance provided no finding ID Bloom filter (it may be unreachable, "
								+ "not serve this project, or use an incompatible filter format)");
			}
		}
		applyBloomFilterSnapshot(bloomFilter, findings, findingsToBeAnalyzed, trackedFindingsByIdIndex,
				findingIdsReleasedByCommit, oldToNewFindingIdMap, remoteCandidatesByFindingId, remoteBloomFilterHolder);
	}

	/**
	 * Stores the snapshot in the holder and rejects unavailable remote IDs.
	 * Without a snapshot, every remote resolution is returned to local tracking.
	 */
	private static void applyBloomFilterSnapshot(@Nullable ByteArrayBloomFilter bloomFilter, List<TrackedFinding> findings,
			List<TrackedFinding> findingsToBeAnalyzed, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			Supplier<Set<String>> findingIdsReleasedByCommit,
			Map<String, String> oldToNewFindingIdMap, Map<String, List<String>> remoteCandidatesByFindingId,
			AtomicReference<ByteArrayBloomFilter> remoteBloomFilterHolder) throws StorageException {
		if (bloomFilter == null) {
			returnRemoteIdsToLocalTracking(oldToNewFindingIdMap, findings, findingsToBeAnalyzed,
					remoteCandidatesByFindingId);
			return;
		}

		// The holder receives the filter before rejection so callers see the snapshot that decided
		// which IDs were kept.
		remoteBloomFilterHolder.set(bloomFilter);
		rejectUnavailableRemoteIds(oldToNewFindingIdMap, findings, findingsToBeAnalyzed, remoteCandidatesByFindingId,
				trackedFindingsByIdIndex, findingIdsReleasedByCommit, bloomFilter);
		LOGGER.debug("Remote tracking active, findings resolved remotely: {}, unresolved: {}",
				oldToNewFindingIdMap.size(), findingsToBeAnalyzed.size());
	}

	private static void returnRemoteIdsToLocalTracking(Map<String, String> oldToNewFindingIdMap, List<TrackedFinding> findings,
			List<TrackedFinding> findingsToBeAnalyzed, Map<String, List<String>> remoteCandidatesByFindingId) {
		// Nothing was resolved remotely, so findingsToBeAnalyzed is left untouched.
		if (oldToNewFindingIdMap.isEmpty() && remoteCandidatesByFindingId.isEmpty()) {
			return;
		}
		// Iterating findings keeps the unresolved list in its original order.
		for (TrackedFinding finding : findings) {
			// Multi-candidate findings are never removed from findingsToBeAnalyzed, so only
			// single-ID assignments are added back here.
			if (oldToNewFindingIdMap.containsKey(finding.getId())) {
				findingsToBeAnalyzed.add(finding);
			}
		}
		LOGGER.debug("Returned {} remotely resolved finding(s) and {} remote candidate suggestion(s) "
				+ "to local tracking because no Bloom filter snapshot of the remote's IDs is available.",
				oldToNewFindingIdMap.size(), remoteCandidatesByFindingId.size());
		oldToNewFindingIdMap.clear();
		remoteCandidatesByFindingId.clear();
	}

	/**
	 * Returns the persisted Bloom filter of the remote's finding IDs, fetching it
	 * from the remote instance only if not yet cached, or an empty optional if the
	 * remote instance did not provide one.
	 */
	private Optional<ByteArrayBloomFilter> getBloomFilter(
			RemoteFindingsRetriever remoteFindingsRetriever) throws StorageException {
		Optional<ByteArrayBloomFilter> cached = remoteTrackingStateIndex.getBloomFilter();
		if (cached.isPresent()) {
			return cached;
		}

		Optional<ByteArrayBloomFilter> fetched = remoteFindingsRetriever.getFindingIdBloomFilter();
		if (fetched.isPresent()) {
			remoteTrackingStateIndex.setBloomFilter(fetched.get());
		}
		return fetched;
	}

	private void openBreakerAndLog(PublicProjectId projectId, String reason) throws StorageException {
		RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
		// Logs only when this call actually opened the breaker, so repeated failures do not log
		// again.
		if (breaker.markOpen(DateTimeUtils.millisNow())) {
			LOGGER.error("{} for project {}. Circuit breaker opened, disabling remote tracking until re-analysis.",
					reason, projectId);
		}
	}

	/**
	 * Checks whether remote tracking was enabled when the initial analysis started. During the initial
	 * analysis, the flag is persisted as enabled. Otherwise, the persisted flag determines whether remote
	 * tracking should be used.
	 */
	private boolean isEnabledSinceAnalysisStart(PublicProjectId projectId) throws StorageException {
		// During the initial analysis the flag is set to true here after initialize has reset it
		// to false in the same call.
		if (progressIndex.getAnalysisState() == EAnalysisState.INITIAL_ANALYSIS) {
			remoteTrackingStateIndex.setEnabledSinceAnalysisStart(true);
			return true;
		}

		if (remoteTrackingStateIndex.isEnabledSinceAnalysisStart()) {
			return true;
		}

		LOGGER.debug("Remote tracking disabled for project {}: it was not enabled from the start of this analysis", projectId);
		return false;
	}

	/**
	 * Clears persisted Bloom filter and resets the breaker and enabled-since-analysis-start flag if a re-analysis is running.
	 */
	private void initialize(PublicProjectId projectId) throws StorageException {
		EAnalysisState analysisState = progressIndex.getAnalysisState();
		if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
			RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
			if (breaker.isOpen()) {
				breaker.reset();
				LOGGER.info("Reset remote tracking circuit breaker for project {} due to re-analysis", projectId);
			}
			// A new analysis starts from no snapshot, so the next successful lookup fetches a
			// fresh filter from the remote.
			remoteTrackingStateIndex.removeBloomFilter();
			remoteTrackingStateIndex.setEnabledSinceAnalysisStart(false);
			LOGGER.info("Cleared persisted Bloom filter for project {} due to re-analysis", projectId);
		}
	}

	/**
	 * Returns the finding lookup URL if all activation conditions are met: URL configured, breaker not open,
	 * and analysis state is INITIAL_ANALYSIS or HISTORY_ANALYSIS.
	 */
	private Optional<URI> getRemoteFindingLookupUrlIfActive(PublicProjectId projectId) throws StorageException {
		Optional<URI> maybeFindingLookupURL = remoteTrackingStateIndex.getFindingLookupURL();
		if (maybeFindingLookupURL.isEmpty()) {
			LOGGER.debug("Remote tracking not applicable: no finding lookup URL configured");
			return Optional.empty();
		}

		RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(remoteTrackingStateIndex);
		if (breaker.isOpen()) {
			LOGGER.debug("Remote tracking disabled for project {}: circuit breaker is open (awaiting re-analysis)",
					projectId);
			return Optional.empty();
		}

		EAnalysisState analysisState = progressIndex.getAnalysisState();
		if (analysisState != EAnalysisState.INITIAL_ANALYSIS && analysisState != EAnalysisState.HISTORY_ANALYSIS) {
			LOGGER.debug("Remote tracking not applicable: analysis state is {} (expected INITIAL or HISTORY)",
					analysisState);
			return Optional.empty();
		}

		return maybeFindingLookupURL;
	}

	/**
	 * Fetches potential remote IDs for unresolved findings and batches the IDs if
	 * necessary to avoid sending too many in a single request.
	 */
	private ERemoteLookupOutcome fetchRemoteIds(List<TrackedFinding> findingsToBeAnalyzed,
			RemoteFindingsRetriever remoteFindingsRetriever, CommitDescriptor currentCommit,
			Map<String, String> oldToNewFindingIdMap,
			Set<String> trackedBaselineIds, Map<String, List<String>> remoteCandidatesByFindingId,
			PublicProjectId projectId) throws StorageException {
		UnresolvedCommitDescriptor unresolvedCommitDescriptor = currentCommit.toUnresolvedCommitDescriptor();
		int initialSize = findingsToBeAnalyzed.size();
		int batchOffset = 0;
		// Seeded with baseline IDs so a remote ID already held by a tracked baseline finding is
		// never assigned a second time.
		Set<String> usedRemoteIds = new HashSet<>(trackedBaselineIds);
		// Batches are cut from a copy because updateFindingIdsFromRemote removes resolved findings
		// from findingsToBeAnalyzed while the loop is still partitioning it.
		var findingsToBeAnalyzedCopy = new ArrayList<>(findingsToBeAnalyzed);
		int batchSize = MelnevoSystemProperties.FINDING_TRACKING_BATCH_SIZE.getValue();
		for (var findingsToBeAnalyzedSubList : Lists.partition(findingsToBeAnalyzedCopy, batchSize)) {
			try {
				List<FindingLookupResult> lookupResults = remoteFindingsRetriever.getFindingsIdsFromOtherInstance(
						findingsToBeAnalyzedSubList, unresolvedCommitDescriptor);
				updateFindingIdsFromRemote(findingsToBeAnalyzedCopy, batchOffset, lookupResults, oldToNewFindingIdMap,
						findingsToBeAnalyzed, usedRemoteIds, remoteCandidatesByFindingId);
			} catch (UnresolvableRemoteCommitException e) {
				// The breaker stays closed: this commit is handled with local tracking, while remote tracking
				// stays enabled for other commits.
				LOGGER.debug("{}. Using local tracking for this commit; remote tracking stays active for the remaining commits.",
						e.getMessage());
				// Results already written to oldToNewFindingIdMap by earlier batches are kept and
				// later checked against the snapshot in resolve.
				return ERemoteLookupOutcome.UNRESOLVABLE_COMMIT;
			} catch (IOException e) {
				LOGGER.error("Remote findings lookup failed for project {}. Falling back to local tracking.", projectId, e);
				openBreakerAndLog(projectId, "Remote findings lookup failed");
				// Counts findings resolved by the batches that completed before the failure, e.g.
				// 500 unresolved, 200 resolved in two batches, then failure gives 200 of 500.
				int resolved = initialSize - findingsToBeAnalyzed.size();
				LOGGER.debug("Remote tracking: resolved {} of {} findings before breaker opened", resolved, initialSize);
				return ERemoteLookupOutcome.REMOTE_UNAVAILABLE;
			}
			// The offset advances only after a batch succeeds; on any exception the method has
			// already returned, so later batches are never sent.
			batchOffset += findingsToBeAnalyzedSubList.size();
		}
		int resolved = initialSize - findingsToBeAnalyzed.size();
		LOGGER.debug("Remote tracking: resolved {} of {} findings", resolved, initialSize);
		return ERemoteLookupOutcome.SUCCESS;
	}

	/**
	 * Assigns remote IDs to unresolved findings from a batch of lookup results. Findings with
	 * multiple remote IDs are stored as matching candidates.
	 */
	@VisibleForTesting
	static void updateFindingIdsFromRemote(List<TrackedFinding> findings, int batchOffset, List<FindingLookupResult> idsInRemoteInstance,
			Map<String, String> oldToNewFindingIdMap, List<TrackedFinding> findingsToBeAnalyzed,
			Set<String> usedRemoteIds, Map<String, List<String>> remoteCandidatesByFindingId) {
		Set<String> resolvedFindingIds = new HashSet<>();
		for (int i = 0; i < idsInRemoteInstance.size(); i++) {
			List<String> possibleIds = idsInRemoteInstance.get(i).findingIds();
			if (possibleIds.isEmpty()) {
				continue;
			}

			// The result at index i belongs to the finding at batchOffset + i of findings, not of
			// findingsToBeAnalyzed; this assumes the batches were taken from a list in the same
			// order as findings, e.g. batch size 100 and second batch means result 3 maps to
			// findings[103].
			TrackedFinding oldFinding = findings.get(batchOffset + i);
			if (possibleIds.size() > 1) {
				remoteCandidatesByFindingId.put(oldFinding.getId(), possibleIds);
			} else {
				String remoteId = possibleIds.getFirst();
				if (!usedRemoteIds.add(remoteId)) {
					// Each remote ID is assigned at most once.
					LOGGER.debug("Skipping duplicate remote finding ID {} for {}", remoteId, oldFinding.getLocation());
					continue;
				}
				oldToNewFindingIdMap.put(oldFinding.getId(), remoteId);
				resolvedFindingIds.add(oldFinding.getId());
			}
		}

		if (resolvedFindingIds.isEmpty()) {
			return;
		}
		findingsToBeAnalyzed.removeIf(finding -> resolvedFindingIds.contains(finding.getId()));
	}

	/**
	 * Rejects remote IDs that collide with a local finding surviving this commit,
	 * or that collide with a local finding and are not contained in the Bloom
	 * filter. Rejected assigned IDs return their findings to local tracking;
	 * rejected candidate IDs are removed from the candidates.
	 */
	@VisibleForTesting
	static void rejectUnavailableRemoteIds(Map<String, String> oldToNewFindingIdMap, List<TrackedFinding> allFindings,
			List<TrackedFinding> findingsToBeAnalyzed, Map<String, List<String>> remoteCandidatesByFindingId,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			Supplier<Set<String>> findingIdsReleasedByCommit,
			@Nullable ByteArrayBloomFilter bloomFilter) throws StorageException {
		// Assigned IDs and every candidate ID are checked together in a single index lookup.
		Set<String> remoteIds = new HashSet<>(oldToNewFindingIdMap.values());
		remoteCandidatesByFindingId.values().forEach(remoteIds::addAll);
		if (remoteIds.isEmpty()) {
			return;
		}

		Set<String> unavailableIds =
				determineUnavailableIds(remoteIds, trackedFindingsByIdIndex, findingIdsReleasedByCommit.get(), bloomFilter);
		if (unavailableIds.isEmpty()) {
			return;
		}

		rejectAssignedIds(oldToNewFindingIdMap, allFindings, findingsToBeAnalyzed, unavailableIds);
		rejectCandidateIds(remoteCandidatesByFindingId, unavailableIds);
	}

	private static Set<String> determineUnavailableIds(Set<String> remoteIds,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			Set<String> findingIdsReleasedByCommit,
			@Nullable ByteArrayBloomFilter bloomFilter) throws StorageException {
		List<String> orderedRemoteIds = new ArrayList<>(remoteIds);
		// The result list is index-aligned with orderedRemoteIds, with null where no local finding
		// has that ID.
		List<TrackedFinding> existingFindings = trackedFindingsByIdIndex.getFindings(orderedRemoteIds);

		List<String> acceptedCollisions = new ArrayList<>();
		List<String> collisionsWithSurvivingFinding = new ArrayList<>();
		List<String> collisionsNotConfirmedByRemote = new ArrayList<>();
		for (int i = 0; i < orderedRemoteIds.size(); i++) {
			TrackedFinding existingFinding = existingFindings.get(i);
			if (existingFinding == null) {
				continue;
			}
			String remoteId = orderedRemoteIds.get(i);
			// A still-living local finding keeps its ID even when the remote's filter contains it.
			if (survivesCommit(existingFinding, findingIdsReleasedByCommit)) {
				collisionsWithSurvivingFinding.add(remoteId);
			} else if (bloomFilter != null && bloomFilter.contains(StringUtils.decodeFromHex(remoteId))) {
				acceptedCollisions.add(remoteId);
			} else {
				collisionsNotConfirmedByRemote.add(remoteId);
			}
		}
		logCollisions(acceptedCollisions, collisionsWithSurvivingFinding, collisionsNotConfirmedByRemote);

		Set<String> unavailableIds = new HashSet<>(collisionsWithSurvivingFinding);
		unavailableIds.addAll(collisionsNotConfirmedByRemote);
		return unavailableIds;
	}

	/**
	 * Whether the existing local finding has no death commit and is not released
	 * by this commit.
	 */
	private static boolean survivesCommit(TrackedFinding existingFinding, Set<String> findingIdsReleasedByCommit) {
		// A finding released by this commit counts as dead even though its death commit is not yet
		// stored.
		return existingFinding.getDeathCommit() == null && !findingIdsReleasedByCommit.contains(existingFinding.getId());
	}

	private static void rejectAssignedIds(Map<String, String> oldToNewFindingIdMap, List<TrackedFinding> allFindings,
			List<TrackedFinding> findingsToBeAnalyzed, Set<String> unavailableIds) {
		// Iterating findings, instead of findingsToBeAnalyzed, keeps the returned list in its original order.
		for (TrackedFinding finding : allFindings) {
			String remoteId = oldToNewFindingIdMap.get(finding.getId());
			// Findings without an assigned remote ID, including multi-candidate ones, are left
			// alone.
			if (remoteId == null || !unavailableIds.contains(remoteId)) {
				continue;
			}

			oldToNewFindingIdMap.remove(finding.getId());
			findingsToBeAnalyzed.add(finding);
		}
	}

	private static void rejectCandidateIds(Map<String, List<String>> remoteCandidatesByFindingId,
			Set<String> unavailableIds) {
		remoteCandidatesByFindingId.replaceAll((s, candidateIds ) ->
				CollectionUtils.filter(candidateIds, candidateId -> !unavailableIds.contains(candidateId)));
		// A finding whose candidates were all rejected loses its entry, so it is treated as having
		// no remote suggestion.
		remoteCandidatesByFindingId.values().removeIf(List::isEmpty);
	}

	private static void logCollisions(List<String> acceptedCollisions, List<String> collisionsWithSurvivingFinding, List<String> collisionsNotConfirmedByRemote) {
		// Skips building the debug messages when debug logging is off.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		if (!acceptedCollisions.isEmpty()) {
			LOGGER.debug("Accepted {} remote finding ID(s) whose local finding does not survive this commit "
							+ "(remote is authoritative). IDs: {}",
					acceptedCollisions.size(), acceptedCollisions);
		}
		if (!collisionsWithSurvivingFinding.isEmpty()) {
			LOGGER.debug("Rejected {} remote finding ID(s) that a local finding surviving this commit still holds. IDs: {}",
					collisionsWithSurvivingFinding.size(), collisionsWithSurvivingFinding);
		}
		if (!collisionsNotConfirmedByRemote.isEmpty()) {
			LOGGER.debug("Rejected {} remote finding ID(s) that collide with local findings "
							+ "and no Bloom filter snapshot confirms. IDs: {}",
					collisionsNotConfirmedByRemote.size(), collisionsNotConfirmedByRemote);
		}
	}

	private enum ERemoteLookupOutcome {
		SUCCESS,
		UNRESOLVABLE_COMMIT,
		REMOTE_UNAVAILABLE
	}
}
