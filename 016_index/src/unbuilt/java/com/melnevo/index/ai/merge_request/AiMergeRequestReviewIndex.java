package com.melnevo.index.ai.merge_request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that stores AI-generated merge request review entries with timestamp-based versioning.
 * <p>
 * Each review is stored under a key combining the {@link MergeRequestIdentifier} and a timestamp,
 * allowing multiple reviews of the same merge request over time.
 * </p>
 */
@Index(name = AiMergeRequestReviewIndex.NAME,
        options = {EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP},
        valueClasses = {AiMergeRequestReviewEntry.class})
public class AiMergeRequestReviewIndex implements IProjectIndex {

	// Registered index name; stored data is found under this name, so renaming it detaches
	// existing reviews.
	public static final String NAME = "ai-merge-request-review";

	// Splits the merge request part from the timestamp. Parsing uses the last occurrence, so the
	// identifier text may itself contain the separator.
	private static final String KEY_SEPARATOR = "#-#";

	private final ValueIndex<AiMergeRequestReviewEntry> delegate;

	public AiMergeRequestReviewIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores a review for the given merge request. Uses the review's {@link AiMergeRequestReviewEntry#startTimestamp()}
	 * as the version key component so that multiple reviews of the same merge request can coexist.
	 */
	public void addReview(MergeRequestIdentifier mrIdentifier, AiMergeRequestReviewEntry entry) throws StorageException {
		// Two reviews of the same merge request with an equal start timestamp share a key, and the
		// later call overwrites the earlier one.
		String key = createTimestampKey(mrIdentifier, entry.startTimestamp());
		delegate.setValue(key, entry);
	}

	/**
	 * Returns all review timestamps for a given merge request, sorted in descending order (newest first).
	 */
	public List<Long> getReviewTimestamps(MergeRequestIdentifier mrIdentifier) throws StorageException {
		String prefix = createPrefix(mrIdentifier);
		List<String> keys = delegate.getKeysStartingWith(prefix);
		// Everything after the prefix must parse as a long; a key such as "mr#-#12x" would throw
		// NumberFormatException here.
		return keys.stream()
				.map(key -> Long.parseLong(key.substring(prefix.length())))
				.sorted(Comparator.reverseOrder())
				.toList();
	}

	/**
	 * Returns the review entry for a specific merge request and timestamp.
	 */
	public Optional<AiMergeRequestReviewEntry> getReview(MergeRequestIdentifier mrIdentifier, long timestamp)
			throws StorageException {
		String key = createTimestampKey(mrIdentifier, timestamp);
		// A missing key yields an empty Optional rather than null.
		return Optional.ofNullable(delegate.getValue(key));
	}

	/**
	 * Returns all review entries for a given merge request, sorted in descending timestamp order (newest first).
	 */
	public List<AiMergeRequestReviewEntry> getReviewEntries(MergeRequestIdentifier mrIdentifier)
			throws StorageException {
		String prefix = createPrefix(mrIdentifier);
		// Sorted by the entry's own start timestamp rather than by the key; both agree because the
		// key is built from that timestamp.
		return delegate.getEntriesStartingWith(prefix).getSecondList().stream()
				.sorted(Comparator.comparingLong(AiMergeRequestReviewEntry::startTimestamp).reversed()).toList();

	}

	/**
	 * Returns all stored review entries across all merge requests.
	 */
	public List<AiMergeRequestReviewEntry> getAllReviews() throws StorageException {
		return delegate.getAllEntries().getSecondList();
	}

	/**
	 * Returns all stored review entries paired with their merge request identifier.
	 */
	public PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> getAllReviewsWithMergeRequests()
			throws StorageException {
		PairList<String, AiMergeRequestReviewEntry> allEntries = delegate.getAllEntries();
		PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> result = new PairList<>(allEntries.size());
		// Identifiers are rebuilt from the lowercased key text, so they may differ in case from
		// the identifier used when storing.
		allEntries.forEach((key, entry) -> result.add(extractMergeRequestIdentifier(key), entry));
		return result;
	}

	/**
	 * Returns the latest (most recent) review for a given merge request.
	 */
	public Optional<AiMergeRequestReviewEntry> getLatestReview(MergeRequestIdentifier mrIdentifier)
			throws StorageException {
		List<Long> timestamps = getReviewTimestamps(mrIdentifier);
		if (timestamps.isEmpty()) {
			return Optional.empty();
		}
		// Costs two lookups: all keys for this prefix are scanned first, then the newest one is
		// fetched.
		return getReview(mrIdentifier, timestamps.getFirst());
	}

	/**
	 * Finds the review whose {@link AiReviewResponse#id()} matches {@code responseId} for the given
	 * merge request, or empty if no such review is stored.
	 */
	public Optional<AiMergeRequestReviewEntry> getReviewByResponseId(MergeRequestIdentifier mrIdentifier,
																	String responseId) throws StorageException {
		String prefix = createPrefix(mrIdentifier);
		// Newest first, so if several reviews carry the same response id the most recent one wins.
		List<String> keysNewestFirst = delegate.getKeysStartingWith(prefix).stream()
				.sorted(Comparator.comparingLong(AiMergeRequestReviewIndex::extractTimestamp).reversed())
				.toList();
		for (String key : keysNewestFirst) {
			AiMergeRequestReviewEntry entry = delegate.getValue(key);
			// Guards against a key whose value disappeared between listing the keys and reading
			// the value.
			if (entry != null && entry.response().id().equals(responseId)) {
				return Optional.of(entry);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the compound keys paired with the contained {@link AiReviewResponse#id()} for all reviews whose
	 * embedded timestamp is before {@code cutoffTimestampMillis}.
	 */
	public PairList<String, String> getExpiredKeysAndResponseIds(long cutoffTimestampMillis) throws StorageException {
		List<String> expiredKeys = new ArrayList<>();
		for (String key : delegate.getAllKeys()) {
			// Strict comparison: a review stamped exactly at the cutoff is kept.
			if (extractTimestamp(key) < cutoffTimestampMillis) {
				expiredKeys.add(key);
			}
		}
		PairList<String, String> result = new PairList<>(expiredKeys.size());
		if (expiredKeys.isEmpty()) {
			return result;
		}
		// Values are read in one batch and matched to the keys by position, which relies on the
		// same order coming back.
		List<AiMergeRequestReviewEntry> expiredEntries = delegate.getValues(expiredKeys);
		for (int i = 0; i < expiredKeys.size(); i++) {
			result.add(expiredKeys.get(i), expiredEntries.get(i).response().id());
		}
		return result;
	}

	/**
	 * Removes the entries at the given compound keys from the index.
	 */
	public void removeEntries(List<String> keys) throws StorageException {
		// An empty list returns without calling the store at all.
		if (keys.isEmpty()) {
			return;
		}
		delegate.removeValues(keys);
	}

	private static long extractTimestamp(String key) {
		int lastSeparator = key.lastIndexOf(KEY_SEPARATOR);
		return Long.parseLong(key.substring(lastSeparator + KEY_SEPARATOR.length()));
	}

	private static MergeRequestIdentifier extractMergeRequestIdentifier(String key) {
		int lastSeparator = key.lastIndexOf(KEY_SEPARATOR);
		return MergeRequestIdentifier.fromString(key.substring(0, lastSeparator));
	}

	private static String createTimestampKey(MergeRequestIdentifier mrIdentifier, long timestamp) {
		return createPrefix(mrIdentifier) + timestamp;
	}

	private static String createPrefix(MergeRequestIdentifier mrIdentifier) {
		// Lowercased so lookups ignore case: "MR-1" and "mr-1" map to the same keys. For example
		// "mr-1" with timestamp 1000 becomes "mr-1#-#1000".
		return mrIdentifier.toString().toLowerCase() + KEY_SEPARATOR;
	}
}
