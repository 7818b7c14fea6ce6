/*
 * Assigns IDs to locally tracked findings by matching them against stored findings, and records
 * each finding's criteria and min-hash so later runs can match against it. resolve collects
 * candidate IDs per finding in batches: it looks up the criterion keys in the identification
 * index, drops IDs that match too few criteria or whose min-hash is too dissimilar, and ranks the
 * rest. It then marks the IDs of still-living findings as used. Findings are processed strongest
 * match first, and each takes a remote candidate, then a local candidate, then a freshly generated
 * MD5 ID. The shared usedIds set keeps any ID from being handed out twice, and init must run
 * before IDs are generated.
 */
package com.melnevo.index.tracking;

import com.google.common.collect.Lists;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingMinHasher;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Takes care of resolving and wiring up local findings with an existing ID. */
class LocalFindingIdResolver {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String TEMP_ID_PREFIX = "TEMP_ID";
	/**
	 * A candidate ID must match at least this many criteria; at exactly this many it must also
	 * pass the min-hash similarity check.
	 */
	private static final int MIN_MATCHING_CRITERIA = 3;
	/**
	 * Only the highest-counted candidates, up to this many, are kept per finding.
	 */
	private static final int MAX_CANDIDATES_PER_FINDING = 20;
	/**
	 * Min-hash similarity below this value rejects a candidate, but only when it matched exactly
	 * MIN_MATCHING_CRITERIA criteria.
	 */
	private static final double SIMILARITY_THRESHOLD = 0.5;
	/**
	 * Read for candidate lookups and min-hashes, and written by persistFindingsCharacteristics.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingIdentificationIndex findingIdentificationIndex;
	/**
	 * Stays null until init is called; only calculateIdPrefix reads it.
	 */
	private String defaultBranchName;
	/**
	 * Supplies the salts for retries in generateNewUnusedId.
	 */
	private final Random random = new Random();

	LocalFindingIdResolver() {
	}

	@VisibleForTesting
	LocalFindingIdResolver(FindingIdentificationIndex findingIdentificationIndex) {
		this.findingIdentificationIndex = findingIdentificationIndex;
	}

	/**
	 * Must be called before any ID is generated, because calculateIdPrefix checks commits against
	 * this branch name.
	 */
	public void init(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * Writes each finding's new ID into oldToNewFindingIdMap under its current ID, and adds every
	 * assigned ID to usedIds. Remote candidates are looked up by the finding's current ID.
	 */
	public void resolve(List<TrackedFinding> findingsToBeAnalyzed,
						Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit,
						TrackedFindingsByIdIndex trackedFindingsByIdIndex, Set<String> usedIds,
						Map<String, String> oldToNewFindingIdMap,
						Map<String, List<String>> remoteCandidatesByFindingId,
						@Nullable ByteArrayBloomFilter remoteBloomFilter, DuplicateFindingIdDetector duplicateDetector)
			throws StorageException {
		// Both lists run parallel to findingsToBeAnalyzed: each batch appends exactly one entry
		// per finding, in order, so index i in either list describes findingsToBeAnalyzed.get(i).
		// A null entry means the finding has no candidates.
		List<String[]> candidatesByFindingId = new ArrayList<>();
		List<Integer> bestMatchCriteriaCount = new ArrayList<>();
		// Candidates are prepared in batches of the configured size
		int batchSize = MelnevoSystemProperties.FINDING_TRACKING_BATCH_SIZE.getValue();
		// Lists.partition keeps the input order, which keeps the parallel lists aligned. The batch
		// size must be positive, or Guava rejects it.
		for (List<TrackedFinding> findingSubList : Lists.partition(findingsToBeAnalyzed, batchSize)) {
			LOGGER.debug("Processing batch of {} findings", findingSubList.size());
			prepareCandidatesPerFindingId(findingSubList, trackedElementByUniformPath, candidatesByFindingId,
					bestMatchCriteriaCount);
		}
		// Candidates whose stored finding is still alive are reserved up front. usedIds.add then
		// fails for them, so only candidates of dead or missing findings can be reused.
		usedIds.addAll(retrieveExistingNonDeadFindingIdsForCandidates(trackedFindingsByIdIndex, candidatesByFindingId));

		// Process findings in order of expected match quality and assign IDs
		for (int i : generateListIndexesInOrderOfExpectedMatchQuality(findingsToBeAnalyzed, bestMatchCriteriaCount)) {
			TrackedFinding currentFinding = findingsToBeAnalyzed.get(i);
			List<String> remoteCandidates = remoteCandidatesByFindingId.getOrDefault(currentFinding.getId(),
					Collections.emptyList());
			oldToNewFindingIdMap.put(currentFinding.getId(),
					determineBestId(remoteCandidates, candidatesByFindingId.get(i),
							currentFinding, trackedFindingsByIdIndex, currentCommit, usedIds, remoteBloomFilter,
							duplicateDetector));
		}
	}

	/**
	 * All criteria keys and min-hashes are gathered first and then written with one call each.
	 */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
											   Map<String, TrackedElement> trackedElementByUniformPath)
			throws StorageException {
		// We collect all data in memory first and then write them at once, so we don't have to do read/send/write
		// cycles for each file.
		SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = new SetMap<>();
		PairList<String, byte[]> findingIdAndMinHash = new PairList<>();
		for (Map.Entry<UniformPath, Set<TrackedFinding>> entry : findingsByUniformPath.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			Set<TrackedFinding> findings = entry.getValue();

			if (CollectionUtils.isNullOrEmpty(findings)) {
				continue;
			}

			TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());
			// Findings without a pre-loaded element are logged and skipped, so nothing is stored
			// for them and later runs cannot match them.
			if (element == null) {
				LOGGER.error("No pre-loaded element found for {}. Findings were: {}", uniformPath,
						StringUtils.concat(findings, "\n"));
				continue;
			}
			createCriteriaForFindings(keysAndFindingIds, findings, element);
			createMinHashesForFindings(findingIdAndMinHash, findings, element);
		}
		findingIdentificationIndex.addOrReplaceFindingMinHash(findingIdAndMinHash);
		findingIdentificationIndex.mergeCharacteristics(keysAndFindingIds);
	}

	/**
	 * Returns positions sorted by descending best count. The stream sort is stable, so ties keep
	 * input order. For counts [3, 5, 0] the result is [1, 0, 2].
	 */
	private static List<Integer> generateListIndexesInOrderOfExpectedMatchQuality(List<TrackedFinding> findings,
																				  List<Integer> bestMatchCriteriaCount) {
		return IntStream.range(0, findings.size()).boxed()
				.sorted(Comparator.comparing(bestMatchCriteriaCount::get).reversed()).collect(Collectors.toList());
	}

	/**
	 * Flattens all candidate arrays into one de-duplicated set and skips null entries, so the
	 * index is queried once. Only IDs whose stored finding exists and has no death commit are
	 * returned.
	 */
	private static Set<String> retrieveExistingNonDeadFindingIdsForCandidates(
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, List<String[]> candidatesByFindingId)
			throws StorageException {
		Set<String> allIds = new HashSet<>();
		for (String[] candidates : candidatesByFindingId) {
			if (candidates != null) {
				Collections.addAll(allIds, candidates);
			}
		}
		LOGGER.debug("Loading possible findings for {} ids.", allIds.size());
		return trackedFindingsByIdIndex.getFindings(new ArrayList<>(allIds)).stream()
				.filter(finding -> finding != null && finding.getDeathCommit() == null).map(TrackedFinding::getId)
				.collect(Collectors.toSet());
	}

	@SuppressWarnings({"unchecked"})
	private void prepareCandidatesPerFindingId(List<TrackedFinding> findings,
											   Map<String, TrackedElement> trackedElementByUniformPath,
											   List<String[]> candidatesByFindingId, List<Integer> bestMatchCriteriaCount)
			throws StorageException {
		// Flat array with EFindingIdentificationCriterion.SIZE slots per finding: slot i*SIZE+j
		// holds the IDs matched by criterion j for finding i.
		List<String>[] allPossibleIds = retrievePossibleIdLists(findings, trackedElementByUniformPath);
		Map<String, byte[]> findingIdToMinHash = getFindingIdToMinHashMapping(allPossibleIds);
		for (int i = 0; i < findings.size(); i++) {
			// Counts how many criterion slots of this finding each ID appears in. For example, an
			// ID found under four criteria gets the count 4.
			CounterSet<String> idCandidates = new CounterSet<>();
			for (int j = 0; j < EFindingIdentificationCriterion.SIZE; j++) {
				idCandidates.incAll(allPossibleIds[i * EFindingIdentificationCriterion.SIZE + j]);
			}
			// May be null. In that case the similarity check never removes a candidate.
			byte[] currentFindingMinHash = getMinHash(findings.get(i), trackedElementByUniformPath);
			removeDissimilarFindings(findingIdToMinHash, idCandidates, currentFindingMinHash);
			// An empty result is stored as null with count 0, which sends the finding to the end
			// of the processing order.
			if (idCandidates.isEmpty()) {
				candidatesByFindingId.add(null);
				bestMatchCriteriaCount.add(0);
			} else {
				// Keeps at most MAX_CANDIDATES_PER_FINDING IDs, highest count first. The first
				// element's count becomes the finding's best-match count.
				List<String> sortedCandidates = idCandidates.getKeys().stream()
						.sorted(Comparator.comparingInt(idCandidates::getValue).reversed())
						.limit(MAX_CANDIDATES_PER_FINDING).toList();
				candidatesByFindingId.add(sortedCandidates.toArray(new String[0]));
				bestMatchCriteriaCount.add(
						idCandidates.getValue(sortedCandidates.getFirst()));
			}
		}
	}

	/**
	 * Removes, in place, every candidate that areNotSimilarEnough rejects. A candidate without a
	 * stored min-hash gets null here.
	 */
	private static void removeDissimilarFindings(Map<String, byte[]> findingIdToMinHash,
												 CounterSet<String> idCandidates, byte[] currentFindingMinHash) {
		idCandidates.removeIf((findingId, count) -> areNotSimilarEnough(currentFindingMinHash, count,
				findingIdToMinHash.get(findingId)));
	}

	/**
	 * Looks up the element by the finding's uniform path and min-hashes the finding against it.
	 */
	private static byte[] getMinHash(TrackedFinding finding, Map<String, TrackedElement> trackedElementByUniformPath) {
		TrackedElement currentElement = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
		return TrackedFindingMinHasher.hashEncode(currentElement, finding);
	}

	/**
	 * Queries the min-hashes for all unique candidate IDs of the batch at once. The returned list
	 * is aligned with the requested list by position. IDs without a stored min-hash are left out
	 * of the map.
	 */
	private Map<String, byte[]> getFindingIdToMinHashMapping(List<String>[] allPossibleIds) throws StorageException {
		Set<String> uniqueIds = new HashSet<>();
		for (List<String> ids : allPossibleIds) {
			if (ids != null) {
				uniqueIds.addAll(ids);
			}
		}
		List<String> allFindingIds = new ArrayList<>(uniqueIds);
		List<byte[]> allMinHashes = findingIdentificationIndex.getMinHashesForFindingIds(allFindingIds);
		Map<String, byte[]> findingIdToMinHash = new HashMap<>();
		for (int i = 0; i < allFindingIds.size(); i++) {
			byte[] minHash = allMinHashes.get(i);
			if (minHash != null) {
				findingIdToMinHash.put(allFindingIds.get(i), minHash);
			}
		}
		return findingIdToMinHash;
	}

	/**
	 * Because && binds tighter than ||: a count below 3 always rejects, a count above 3 always
	 * keeps, and a count of exactly 3 rejects only if both min-hashes exist and their similarity
	 * is under 0.5. For example, count 3 with similarity 0.4 is rejected, count 3 with 0.6 is
	 * kept, and count 4 is kept.
	 */
	private static Boolean areNotSimilarEnough(byte[] currentFindingMinHash, Integer value, byte[] candidateMinHash) {
		return value < MIN_MATCHING_CRITERIA || value == MIN_MATCHING_CRITERIA && candidateMinHash != null &&
				currentFindingMinHash != null && TrackedFindingMinHasher.getSimilarity(currentFindingMinHash,
				candidateMinHash) < SIMILARITY_THRESHOLD;
	}

	/**
	 * Assigns a running slot index to each (finding, criterion) pair. currentIndex ends at the
	 * total slot count, which prepareCandidatesPerFindingId addresses through
	 * EFindingIdentificationCriterion.SIZE.
	 */
	private @NonNull List<String>[] retrievePossibleIdLists(List<TrackedFinding> findings,
															Map<String, TrackedElement> trackedElementByUniformPath)
			throws StorageException {
		ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap = new ListMap<>();
		List<Integer> skippedIndexes = new ArrayList<>();
		int currentIndex = 0;
		for (TrackedFinding finding : findings) {
			TrackedElement element = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
			// Every finding in the batch needs a pre-loaded element; the criteria are computed
			// from it.
			CCSMAssert.isNotNull(element,
					"Expected element to be present for " + finding.getLocation().getUniformPath());
			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				Optional<String> value = criterion.calculateCriterion(finding, element);
				// A criterion with no value still consumes a slot, which keeps the slot layout
				// fixed per finding.
				if (value.isEmpty()) {
					skippedIndexes.add(currentIndex++);
				} else {
					// Equal keys from several findings or criteria map to one entry holding all
					// their slots, so each key is looked up only once.
					keyDeduplicationMap.add(new ByteArrayWrapper(
							FindingIdentificationIndex.createKey(criterion, value.get())), currentIndex++);
				}
			}
		}

		// The order of this key list decides which returned ID list belongs to which key, so it
		// must stay unchanged until reconstruction.
		List<byte[]> criterionAndValueKeys =
				new ArrayList<>(CollectionUtils.map(keyDeduplicationMap.getKeys(),
						ByteArrayWrapper::getBytes));
		List<List<String>> findingIdsForCriterionValue =
				findingIdentificationIndex.getFindingIdsForCriterionValues(criterionAndValueKeys);
		// Pruning happens before expansion. Slots that share a key share the same list, so one
		// removal affects all of them.
		removeIdsOccurringInTooFewCriteria(criterionAndValueKeys, findingIdsForCriterionValue);
		return recreateFullPossibleIdLists(keyDeduplicationMap, skippedIndexes, currentIndex, criterionAndValueKeys,
				findingIdsForCriterionValue);
	}

	/**
	 * Counts, across the whole batch, the distinct criteria under which each ID was returned. It
	 * then removes IDs with fewer than MIN_MATCHING_CRITERIA from every list, in place, which
	 * needs mutable lists from the index. For example, an ID seen only under two criteria
	 * disappears from both lists. Because the count spans the batch, the per-finding check in
	 * areNotSimilarEnough filters again afterwards.
	 */
	private static void removeIdsOccurringInTooFewCriteria(List<byte[]> criterionAndValueKeys,
														   List<List<String>> findingIdsForCriterionValue) {
		SetMap<String, EFindingIdentificationCriterion> criteriaByFindingsId = new SetMap<>();
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			if (findingIdsForCriterionValue.get(i) != null) {
				EFindingIdentificationCriterion eFindingIdentificationCriterion =
						EFindingIdentificationCriterion.extractCriterion(criterionAndValueKeys.get(i));
				for (String id : findingIdsForCriterionValue.get(i)) {
					criteriaByFindingsId.add(id, eFindingIdentificationCriterion);
				}
			}
		}
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			if (findingIdsForCriterionValue.get(i) != null) {
				findingIdsForCriterionValue.get(i)
						.removeIf(candidateId -> criteriaByFindingsId.getCollectionOrEmpty(candidateId).size()
								< MIN_MATCHING_CRITERIA);
			}
		}
	}

	/**
	 * Fills each slot that queried a key with that key's list instance, shared rather than copied.
	 * Skipped slots get an empty list, and slots whose lookup returned null stay null.
	 */
	@VisibleForTesting
	static @NonNull List<String>[] recreateFullPossibleIdLists(
			ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap, List<Integer> skippedIndexes,
			int currentIndex, List<byte[]> criterionAndValueKeys, List<List<String>> findingIdsForCriterionValue) {
		List<String>[] reconstructedResult = new List[currentIndex];
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			List<Integer> entries = keyDeduplicationMap.getCollectionOrEmpty(
					new ByteArrayWrapper(criterionAndValueKeys.get(i)));
			for (int entry : entries) {
				reconstructedResult[entry] = findingIdsForCriterionValue.get(i);
			}
		}
		for (int skippedIndex : skippedIndexes) {
			reconstructedResult[skippedIndex] = CollectionUtils.emptyList();
		}
		return reconstructedResult;
	}

	/**
	 * Tries sources in a fixed order: remote candidates, then local candidates, then a generated
	 * ID. A candidate counts as free only if usedIds.add succeeds, that is, it is neither alive
	 * nor already assigned in this run. The chosen source is recorded with the duplicate detector.
	 */
	private String determineBestId(List<String> remoteCandidates, String[] idCandidates,
								   TrackedFinding finding, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
								   CommitDescriptor currentCommit, Set<String> usedIds,
								   @Nullable ByteArrayBloomFilter remoteBloomFilter,
								   DuplicateFindingIdDetector duplicateDetector)
			throws StorageException {
		// Remote candidates are taken without the Bloom filter check.
		for (String candidateId : remoteCandidates) {
			if (usedIds.add(candidateId)) {
				LOGGER.debug("Assigned remote candidate ID {} to finding at {}", candidateId,
						finding.getLocation().getUniformPath());
				duplicateDetector.recordSource(candidateId, EFindingIdSource.REMOTE_CANDIDATE);
				return candidateId;
			}
		}
		if (idCandidates != null) {
			for (String candidateId : idCandidates) {
				// A Bloom filter can report false positives but never false negatives. A free
				// local ID may therefore be skipped, but an ID the remote instance knows is never
				// reused.
				if (isKnownToRemote(candidateId, remoteBloomFilter)) {
					LOGGER.debug("Skipping local candidate ID {} for finding at {}: the remote instance knows it",
							candidateId, finding.getLocation().getUniformPath());
				} else if (usedIds.add(candidateId)) {
					LOGGER.debug("Assigned local candidate ID {} to finding at {}", candidateId,
							finding.getLocation().getUniformPath());
					duplicateDetector.recordSource(candidateId, EFindingIdSource.LOCAL_CANDIDATE);
					return candidateId;
				}
			}
		}
		String newId = generateNewUnusedId(finding, trackedFindingsByIdIndex, currentCommit, usedIds,
				remoteBloomFilter);
		LOGGER.debug("Generated new ID {} for finding at {}", newId, finding.getLocation().getUniformPath());
		duplicateDetector.recordSource(newId, EFindingIdSource.GENERATED);
		return newId;
	}

	/** Whether the given hex-encoded finding ID is (probably) contained in the remote Bloom filter. */
	private static boolean isKnownToRemote(String findingId, @Nullable ByteArrayBloomFilter remoteBloomFilter) {
		// Without a filter, no ID counts as known to the remote instance. Finding IDs are
		// hex-decoded to match the binary form stored in the filter.
		return remoteBloomFilter != null && remoteBloomFilter.contains(StringUtils.decodeFromHex(findingId));
	}

	/**
	 * The first attempt uses salt 0 and hashes the plain prefix, so an unused ID is reproducible
	 * for the same finding and commit. Later attempts use random salts until the ID is not used,
	 * not in the remote filter and not stored in the index.
	 */
	public String generateNewUnusedId(TrackedFinding finding, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
									  CommitDescriptor currentCommit, Set<String> usedIds,
									  @Nullable ByteArrayBloomFilter remoteBloomFilter)
			throws StorageException {
		String idPrefix = calculateIdPrefix(finding, currentCommit);
		int salt = 0;
		while (true) {
			String calculated = calculateId(idPrefix, salt);
			// The salt is replaced after the ID is computed, which makes the first attempt use 0.
			salt = random.nextInt();
			if (usedIds.contains(calculated) || isKnownToRemote(calculated, remoteBloomFilter)) {
				continue;
			}
			// The ID is reserved before the index lookup, so an ID found in the index is never
			// tried again, and the returned ID is already marked used.
			usedIds.add(calculated);
			TrackedFinding existingFinding = trackedFindingsByIdIndex.getFinding(calculated);
			if (existingFinding == null) {
				return calculated;
			}
		}
	}

	/**
	 * The finding ID prefix is the identifying component of a finding ID. It includes the following properties:
	 * <ul>
	 * <li> the analyzer which generated the finding {@link TrackedFinding#getTypeId()}
	 * <li> the normalized finding message {@link FindingDeltaUtils#getNormalizedFindingMessage(IndexFinding)}
	 * (normalized so findings of e.g. shadowing with identifiers P1 and P2 count as the same finding
	 * <li> the commit the finding was reported at.
	 * <li> The location of the finding as per {@link #getFindingLocationDescription(IndexFinding)}
	 * (this is not redundant to the information contained in the normalized finding message, as the normalized
	 * finding message may include replacement [P1], but the original finding message doesn't have these
	 * placeholders.)
	 * </ul>
	 */
	private String calculateIdPrefix(IndexFinding finding, CommitDescriptor birthCommit) {
		// On the default branch the marker is only the timestamp. Elsewhere it is branch and
		// timestamp: a commit on branch "feature" at timestamp 1000 gives "feature:1000", while
		// the default branch gives "1000".
		String birthMarker = getCommitMarker(birthCommit);
		if (birthCommit.isOnBranch(defaultBranchName)) {
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}
		return finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding)
				+ ":" + birthMarker + ":" + getFindingLocationDescription(finding);
	}

	private static String getCommitMarker(CommitDescriptor commit) {
		return commit.getBranchName() + ":" + commit.getTimestamp();
	}

	private static String calculateId(String idPrefix, int salt) {
		// With salt 0 the prefix is hashed as is; otherwise ":" and the salt are appended. For
		// example, prefix "P" with salt 42 hashes "P:42".
		String md5Content = salt != 0 ? idPrefix + ":" + salt : idPrefix;
		return Digester.createMD5Digest(md5Content);
	}

	/**
	 * Calculates a textual representation of the location of a finding.
	 * <ul>
	 * <li> If the finding is in a text file the uniform path and start/end offsets are returned.
	 * <li> If the finding is in a project with a code structure (like Java), the uniform path and fully qualified name
	 * are returned
	 * <li> if the finding is located on statement, the statements textual representation is appended.
	 * </ul>
	 */
	static String getFindingLocationDescription(IndexFinding finding) {
		ElementLocation location = finding.getLocation();
		StringBuilder description = new StringBuilder(location.getUniformPath());
		// Text regions add ":start-end" and qualified names add ":name". Other location types
		// contribute only the uniform path.
		if (location instanceof TextRegionLocation) {
			description.append(":")
					.append(((TextRegionLocation) location).getRawStartOffset()).append("-")
					.append(((TextRegionLocation) location).getRawEndOffset());
		} else if (location instanceof QualifiedNameLocation) {
			description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
		}
		// Each statement path element appends its position, description, uniform path, offsets and
		// predecessors. For example, element 0 described as "call" in "a/B.java" at offsets 10 to
		// 20 adds ":0-call-a/B.java-10-20-" followed by its predecessors.
		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			TextRegionLocation pathElementLocation = pathElement.getLocation();
			description
					.append(":")
					.append(i).append("-")
					.append(pathElement.getDescription()).append("-")
					.append(pathElementLocation.getUniformPath()).append("-")
					.append(pathElementLocation.getRawStartOffset()).append("-")
					.append(pathElementLocation.getRawEndOffset()).append("-")
					.append(StringUtils.concat(pathElement.getPredecessorPathElements()));
		}
		return description.toString();
	}

	/**
	 * Findings whose min-hash is null are not stored, so later similarity checks treat them as
	 * missing and keep them.
	 */
	private static void createMinHashesForFindings(PairList<String, byte[]> findingIdAndMinHash,
												   Set<TrackedFinding> findings, TrackedElement element) {
		for (TrackedFinding finding : findings) {
			byte[] findingMinHash = TrackedFindingMinHasher.hashEncode(element, finding);
			if (findingMinHash != null) {
				findingIdAndMinHash.add(finding.getId(), findingMinHash);
			}
		}
	}

	/**
	 * Maps each present criterion key to the finding's binary ID. Absent criteria store nothing,
	 * and the SetMap drops duplicate pairs.
	 */
	private static void createCriteriaForFindings(SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds,
												  Set<TrackedFinding> findings, TrackedElement element) {
		for (TrackedFinding finding : findings) {
			// IDs are hex-decoded for storage, so placeholder IDs must already be replaced by this
			// point.
			CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
					"Not expected to encounter dummy IDs at this point!");
			byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());
			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				criterion.calculateCriterion(finding, element).ifPresent(
						value -> keysAndFindingIds.add(
								new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value)),
								new ByteArrayWrapper(binaryFindingId)));
			}
		}
	}
}
