package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;

/**
 * Stores ratings of findings of AI merge-request reviews. Ratings are keyed by review,
 * user and finding, so the ratings of all users of a review can be consolidated.
 */
@NullMarked
@Index(name = AiReviewFindingRatingIndex.NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP }, valueClasses = {
		EAiReviewFindingRating.class })
public class AiReviewFindingRatingIndex implements IProjectIndex {
	public static final String NAME = "ai-merge-request-review-finding-rating";

	private static final String KEY_SEPARATOR = "#-#";

	private final ValueIndex<EAiReviewFindingRating> delegate;

	public AiReviewFindingRatingIndex(IStore store) {
		// Unlike the review index, all ratings share the store without a partition.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Identifies one user's rating of a finding in a review. */
	public record AiReviewFindingRatingIdentifier(String reviewId, String username, String findingId) {
	}

	public record AiReviewFindingRating(AiReviewFindingRatingIdentifier identifier, EAiReviewFindingRating ratingValue) {
		public AiReviewFindingRating(String reviewId, String username, String findingId,
				EAiReviewFindingRating ratingValue) {
			this(new AiReviewFindingRatingIdentifier(reviewId, username, findingId), ratingValue);
		}
	}

	public void setRating(AiReviewFindingRating rating) throws StorageException {
		delegate.setValue(createKey(rating.identifier), rating.ratingValue);
	}

	public void removeRating(AiReviewFindingRatingIdentifier identifier) throws StorageException {
		delegate.removeValue(createKey(identifier));
	}

	public Optional<EAiReviewFindingRating> getRating(AiReviewFindingRatingIdentifier ratingIdentifier) throws StorageException {
		return Optional.ofNullable(delegate.getValue(createKey(ratingIdentifier)));
	}

	/** Ratings of one user for one review, mapped by finding id. */
	public Map<String, EAiReviewFindingRating> getRatings(String reviewId, String username) throws StorageException {
		String prefix = createReviewUserPrefix(reviewId, username);
		PairList<String, EAiReviewFindingRating> entries = delegate.getEntriesStartingWith(prefix);
		Map<String, EAiReviewFindingRating> result = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			// The finding id is everything after the review-and-user prefix.
			String findingId = entries.getFirst(i).substring(prefix.length());
			result.put(findingId, entries.getSecond(i));
		}
		return result;
	}

	/** Ratings of all users for one review, keyed by finding id, keeping one rating per finding. */
	public Map<String, EAiReviewFindingRating> getAllRatingsForReview(String reviewId) throws StorageException {
		// A review without ratings yields an empty map.
		return getAllRatingsForReviews(List.of(reviewId)).getOrDefault(reviewId, Map.of());
	}

	/** For every given review, the ratings of all users, keyed by finding id. Reviews without ratings are absent from the result. */
	public Map<String, Map<String, EAiReviewFindingRating>> getAllRatingsForReviews(Collection<String> reviewIds)
			throws StorageException {
		// Keeping the second means the rating read last wins, so the result for a finding depends
		// on store iteration order across users.
		return collectRatingsForReviews(reviewIds, (first, second) -> second);
	}

	/** Consolidated ratings of one review: per finding, the most skeptical rating given by any user. */
	public Map<String, EAiReviewFindingRating> getConsolidatedRatingsForReview(String reviewId) throws StorageException {
		return getConsolidatedRatingsForReviews(List.of(reviewId)).getOrDefault(reviewId, Map.of());
	}

	/** For every given review, the consolidated rating, keyed by finding id. Reviews without ratings are absent from the result. */
	public Map<String, Map<String, EAiReviewFindingRating>> getConsolidatedRatingsForReviews(Collection<String> reviewIds)
			throws StorageException {
		return collectRatingsForReviews(reviewIds, AiReviewFindingRatingIndex::moreSkepticalOf);
	}

	/** Review id mapped to finding id mapped to rating, combining duplicate ratings using the given {@code conflictResolution}. */
	private Map<String, Map<String, EAiReviewFindingRating>> collectRatingsForReviews(Collection<String> reviewIds,
			BinaryOperator<EAiReviewFindingRating> conflictResolution) throws StorageException {
		// An empty collection returns early rather than issuing a prefix query with no prefixes.
		if (reviewIds.isEmpty()) {
			return Map.of();
		}
		List<String> prefixes = reviewIds.stream()
				.distinct()
				.map(AiReviewFindingRatingIndex::createReviewPrefix)
				.toList();
		PairList<String, EAiReviewFindingRating> entries = delegate.getEntriesStartingWith(prefixes);
		Map<String, Map<String, EAiReviewFindingRating>> result = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			String key = entries.getFirst(i);
			// Review and finding ids are taken from the key, dropping the username, so ratings of
			// different users of one finding collide and are merged.
			result.computeIfAbsent(extractReviewId(key), s -> new HashMap<>())
					.merge(extractFindingId(key), entries.getSecond(i), conflictResolution);
		}
		return result;
	}

	/** Removes every rating of the given reviews. */
	public void removeRatingsForReviews(Collection<String> reviewIds) throws StorageException {
		// Nothing is removed for an empty collection, avoiding a call with no prefixes.
		if (reviewIds.isEmpty()) {
			return;
		}
		delegate.removeEntriesStartingWith(reviewIds.stream()
				.map(AiReviewFindingRatingIndex::createReviewPrefix)
				.toList());
	}

	private static EAiReviewFindingRating moreSkepticalOf(EAiReviewFindingRating first, EAiReviewFindingRating second) {
		// Relies on enum declaration order: a later constant counts as more skeptical, and on a
		// tie the first is kept.
		return first.ordinal() >= second.ordinal() ? first : second;
	}

	private static String extractReviewId(String key) {
		// The first separator ends the review id, so a review id containing the separator would be
		// split wrongly.
		return key.substring(0, key.indexOf(KEY_SEPARATOR));
	}

	private static String extractFindingId(String key) {
		// The last separator starts the finding id, so usernames may contain the separator but
		// finding ids may not.
		return key.substring(key.lastIndexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length());
	}

	private static String createKey(AiReviewFindingRatingIdentifier ratingIdentifier) {
		return createReviewUserPrefix(ratingIdentifier.reviewId, ratingIdentifier.username) + ratingIdentifier.findingId;
	}

	private static String createReviewUserPrefix(String reviewId, String username) {
		// Key layout is review id, separator, username, separator, finding id, e.g.
		// "r1#-#alice#-#f7".
		return createReviewPrefix(reviewId) + username + KEY_SEPARATOR;
	}

	private static String createReviewPrefix(String reviewId) {
		// The trailing separator keeps review "1" from matching keys of review "12".
		return reviewId + KEY_SEPARATOR;
	}
}
