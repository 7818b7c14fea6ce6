package com.melnevo.index.ai.merge_request;

import com.melnevo.index.merge_request.MergeRequestIdentifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores AI code-review runs keyed by the merge request they reviewed. The key of
 * {@link #reviewIndex} is the lowercased {@link MergeRequestIdentifier} followed by the
 * key separator and the review's start timestamp, so the history of a merge request is a
 * prefix scan. {@link #lastReviewStatesIndex} keeps each merge request's last review state.
 */
@Index(name = AiMergeRequestReviewIndex.NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP }, valueClasses = {
		AiMergeRequestReviewEntry.class, MergeRequestAiReviewState.class })
public class AiMergeRequestReviewIndex implements IProjectIndex {
	public static final String NAME = "ai-merge-request-review";

	private static final String KEY_SEPARATOR = "#-#";
	private static final String REVIEWS_PARTITION = "r";
	private static final String LAST_REVIEW_PARTITION = "l";

	/** The update replaces the stored state unless it started earlier. */
	private static final BinaryOperator<MergeRequestAiReviewState> KEEP_NEWEST_REVIEW = (stored, update) -> update
			.lastReviewStartTimestamp() >= stored.lastReviewStartTimestamp() ? update : stored;

	// review keys (identifier + start timestamp) mapped to their entry
	private final ValueIndex<AiMergeRequestReviewEntry> reviewIndex;
	// keyed by the normalized identifier string without a timestamp suffix,
	// mapping to its last AI review outcome.
	private final ValueIndex<MergeRequestAiReviewState> lastReviewStatesIndex;

	public AiMergeRequestReviewIndex(IStore store) {
		this.reviewIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, REVIEWS_PARTITION));
		this.lastReviewStatesIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, LAST_REVIEW_PARTITION));
	}

	/**
	 * Stores a review of a merge request. Overwrites any review of the same merge
	 * request that started at the same timestamp. Marks the merge request's last review
	 * outcome as completed.
	 */
	public void addReview(MergeRequestIdentifier identifier, AiMergeRequestReviewEntry entry)
			throws StorageException {
		// The key ends with the start timestamp, so two reviews of one merge request with the same
		// start timestamp share a key and the later write wins.
		reviewIndex.setValue(createTimestampKey(identifier, entry.startTimestamp()), entry);
		// Merging instead of setting keeps a state recorded for a review that started later than
		// this entry.
		setOrMergeValue(lastReviewStatesIndex, createLastReviewKey(identifier),
				new MergeRequestAiReviewState(entry.startTimestamp(), EAiReviewState.COMPLETED), KEEP_NEWEST_REVIEW);
	}

	/**
	 * Records the state reported for an AI review job as the merge request's last review
	 * state, unless a state of a later review is already stored.
	 */
	public void recordJobState(AiReviewJobRun job) throws StorageException {
		// The state's timestamp decides under KEEP_NEWEST_REVIEW whether this report replaces the
		// stored one; on equal timestamps the report wins.
		MergeRequestAiReviewState state = new MergeRequestAiReviewState(reviewStartOf(job),
				EAiReviewState.fromJobStatus(job.getStatus()));
		setOrMergeValue(lastReviewStatesIndex,
				createLastReviewKey(MergeRequestIdentifier.fromString(job.getMergeRequestId())), state,
				KEEP_NEWEST_REVIEW);
	}

	/** When this run's review started: its review timestamp if known, otherwise the job's start timestamp. */
	private static long reviewStartOf(AiReviewJobRun job) {
		// The review timestamp is preferred so the state compares against the same start timestamp
		// that addReview records for the entry.
		return job.getReviewTimestamp().orElse(job.getStartTimestamp());
	}

	/** The review timestamps of the given merge request, most recent first. */
	public List<Long> getReviewTimestamps(MergeRequestIdentifier identifier) throws StorageException {
		String prefix = createPrefix(identifier);
		List<String> keys = reviewIndex.getKeysStartingWith(prefix);
		return keys.stream()
				.map(key -> Long.parseLong(key.substring(prefix.length())))
				.sorted(Comparator.reverseOrder())
				.toList();
	}

	/** The review of the given merge request that started at the given timestamp, if present. */
	public Optional<AiMergeRequestReviewEntry> getReview(MergeRequestIdentifier identifier, long timestamp)
			throws StorageException {
		return Optional.ofNullable(reviewIndex.getValue(createTimestampKey(identifier, timestamp)));
	}

	/** All reviews stored for the merge request, most recent first. */
	public List<AiMergeRequestReviewEntry> getReviewEntries(MergeRequestIdentifier identifier)
			throws StorageException {
		String prefix = createPrefix(identifier);
		return reviewIndex.getEntriesStartingWith(prefix).getSecondList().stream()
				.sorted(Comparator.<AiMergeRequestReviewEntry> comparingLong(AiMergeRequestReviewEntry::startTimestamp)
						.reversed())
				.toList();
	}

	/** Snapshot of all stored reviews. */
	public List<AiMergeRequestReviewEntry> getAllReviews() throws StorageException {
		return reviewIndex.getAllEntries().getSecondList();
	}

	/** Snapshot of all stored reviews along with the merge request they reviewed. */
	public PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> getAllReviewsWithMergeRequests()
			throws StorageException {
		PairList<String, AiMergeRequestReviewEntry> entries = reviewIndex.getAllEntries();
		PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> result = new PairList<>(entries.size());
		// The identifier is rebuilt from the lowercased key, so it can differ in case from the one
		// originally stored.
		entries.forEach((key, entry) -> result.add(MergeRequestIdentifier.fromString(extractMergeRequestId(key)), entry));
		return result;
	}

	/** The reviews that started within {@code [startInclusive, endExclusive)}. */
	public List<AiMergeRequestReviewEntry> getReviewsStartedInRange(long startInclusive, long endExclusive)
			throws StorageException {
		// Scans every key, not a prefix, because the timestamp sits at the end of the key; cost
		// grows with all stored reviews.
		List<String> keys = getReviewKeysWithTimestamp(timestamp -> timestamp >= startInclusive && timestamp < endExclusive);
		if (keys.isEmpty()) {
			return List.of();
		}
		// Null values are dropped because a key may be removed between listing keys and reading
		// values.
		return reviewIndex.getValues(keys).stream().filter(Objects::nonNull).toList();
	}

	/** The last known AI review state of the given merge request, if one was recorded. */
	public Optional<MergeRequestAiReviewState> getLastReviewState(MergeRequestIdentifier identifier)
			throws StorageException {
		return Optional.ofNullable(lastReviewStatesIndex.getValue(createLastReviewKey(identifier)));
	}

	/** Snapshot of the last known AI review state per merge request, as a map. */
	public Map<MergeRequestIdentifier, MergeRequestAiReviewState> getLastReviewStatesIndex() throws StorageException {
		PairList<String, MergeRequestAiReviewState> entries = lastReviewStatesIndex.getAllEntries();
		Map<MergeRequestIdentifier, MergeRequestAiReviewState> states = new HashMap<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			states.put(MergeRequestIdentifier.fromString(entries.getFirst(i)), entries.getSecond(i));
		}
		return states;
	}

	/** The latest stored review of the given merge request, if any. */
	public Optional<AiMergeRequestReviewEntry> getLatestReview(MergeRequestIdentifier identifier)
			throws StorageException {
		List<Long> timestamps = getReviewTimestamps(identifier);
		if (timestamps.isEmpty()) {
			return Optional.empty();
		}
		return getReview(identifier, timestamps.getFirst());
	}

	/**
	 * Finds a review of the given merge request by the id of its response, checking the
	 * newest reviews first.
	 */
	public Optional<AiMergeRequestReviewEntry> getReviewByResponseId(MergeRequestIdentifier identifier, String responseId)
			throws StorageException {
		String prefix = createPrefix(identifier);
		List<String> keysNewestFirst = reviewIndex.getKeysStartingWith(prefix).stream()
				.sorted(Comparator.comparingLong(AiMergeRequestReviewIndex::extractTimestamp).reversed()).toList();
		for (String key : keysNewestFirst) {
			AiMergeRequestReviewEntry entry = reviewIndex.getValue(key);
			// Null is skipped because the key may have been removed since it was listed.
			if (entry != null && entry.response().id().equals(responseId)) {
				return Optional.of(entry);
			}
		}
		return Optional.empty();
	}

	/** Pairs of review keys and response ids of all reviews that started before the given timestamp. */
	public PairList<String, String> getExpiredKeysAndResponseIds(long cutoffTimestampMillis) throws StorageException {
		List<String> expiredKeys = getReviewKeysWithTimestamp(timestamp -> timestamp < cutoffTimestampMillis);
		PairList<String, String> result = new PairList<>(expiredKeys.size());
		if (expiredKeys.isEmpty()) {
			return result;
		}
		List<AiMergeRequestReviewEntry> expiredEntries = reviewIndex.getValues(expiredKeys);
		for (int i = 0; i < expiredKeys.size(); i++) {
			// Assumes getValues returns values in the order of the given keys; a value removed
			// since the keys were listed is skipped.
			AiMergeRequestReviewEntry entry = expiredEntries.get(i);
			if (entry != null) {
				result.add(expiredKeys.get(i), entry.response().id());
			}
		}
		return result;
	}

	/** Removes the review entries identified by the given keys and updates the last review states of the affected merge requests from their remaining reviews. */
	public void removeEntries(List<String> keys) throws StorageException {
		if (keys.isEmpty()) {
			return;
		}
		// Entries are removed before states are recomputed, so the recomputation sees only the
		// remaining reviews.
		reviewIndex.removeValues(keys);
		// A set so each merge request is recomputed once even when several of its reviews are
		// removed.
		Set<String> affectedMergeRequests = keys.stream().map(AiMergeRequestReviewIndex::extractMergeRequestId).collect(Collectors.toSet());
		for (String mergeRequestId : affectedMergeRequests) {
			updateLastReviewState(mergeRequestId);
		}
	}

	/**
	 * Updates the last review state of the merge request from its newest remaining
	 * review. With no reviews left, a missing or COMPLETED state is removed, while other
	 * states are kept.
	 */
	private void updateLastReviewState(String mergeRequestId) throws StorageException {
		// The scan uses the stored key form as prefix, so it finds the same reviews as
		// createPrefix does for the identifier the id came from.
		OptionalLong newestTimestamp = reviewIndex.getKeysStartingWith(mergeRequestId + KEY_SEPARATOR).stream()
				.mapToLong(AiMergeRequestReviewIndex::extractTimestamp).max();
		// Merging with KEEP_NEWEST_REVIEW leaves a stored state in place when it belongs to a
		// review that started at or after the newest remaining one, so a running or failed later
		// job is not overwritten by COMPLETED.
		if (newestTimestamp.isPresent()) {
			setOrMergeValue(lastReviewStatesIndex, mergeRequestId,
					new MergeRequestAiReviewState(newestTimestamp.getAsLong(), EAiReviewState.COMPLETED),
					KEEP_NEWEST_REVIEW);
		} else {
			MergeRequestAiReviewState storedState = lastReviewStatesIndex.getValue(mergeRequestId);
			// A non-COMPLETED state with no reviews left describes a job that produced no entry,
			// so it is kept to report that outcome.
			if (storedState == null || storedState.state() == EAiReviewState.COMPLETED) {
				lastReviewStatesIndex.removeValue(mergeRequestId);
			}
		}
	}

	private List<String> getReviewKeysWithTimestamp(LongPredicate timestampPredicate) throws StorageException {
		List<String> matchingKeys = new ArrayList<>();
		for (String key : reviewIndex.getAllKeys()) {
			if (timestampPredicate.test(extractTimestamp(key))) {
				matchingKeys.add(key);
			}
		}
		return matchingKeys;
	}

	private static long extractTimestamp(String key) {
		// Uses the last separator so a merge request id that itself contains the separator still
		// yields the trailing timestamp; e.g. "a#-#b#-#1700" gives 1700.
		return Long.parseLong(key.substring(key.lastIndexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length()));
	}

	/** The merge request part of a review key, i.e. everything before the last separator. */
	private static String extractMergeRequestId(String key) {
		// Must mirror extractTimestamp: cutting at the last separator keeps any separator inside
		// the identifier as part of the merge request id.
		return key.substring(0, key.lastIndexOf(KEY_SEPARATOR));
	}

	public static MergeRequestIdentifier normalize(MergeRequestIdentifier identifier) {
		// Only the repository path is lowercased here, while keys lowercase the whole identifier
		// string.
		return new MergeRequestIdentifier(identifier.repositoryPath().toLowerCase(), identifier.id());
	}

	private static String createTimestampKey(MergeRequestIdentifier identifier, long timestamp) {
		return createPrefix(identifier) + timestamp;
	}

	private static String createPrefix(MergeRequestIdentifier identifier) {
		return createLastReviewKey(identifier) + KEY_SEPARATOR;
	}

	private static String createLastReviewKey(MergeRequestIdentifier identifier) {
		// Lowercasing the whole identifier makes lookups case-insensitive, so ids differing only
		// in case share one history and one last state.
		return identifier.toString().toLowerCase();
	}

	/**
	 * Stores the value under the key, merged with the stored value if there is one. Runs under the index's lock, so
	 * concurrent merges of the same key do not lose updates.
	 */
	private static <T> void setOrMergeValue(ValueIndex<T> index, String key, T value, BinaryOperator<T> mergeFunction)
			throws StorageException {
		index.runLocked("set-or-merge", () -> {
			T stored = index.getValue(key);
			index.setValue(key, stored == null ? value : mergeFunction.apply(stored, value));
		});
	}
}
