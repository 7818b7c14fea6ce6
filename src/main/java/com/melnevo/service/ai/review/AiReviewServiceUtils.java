package com.melnevo.service.ai.review;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Shared utilities of the AI review REST services.
 */
public final class AiReviewServiceUtils {

	/**
	 * Returns the review indexes of the project, or an empty optional if the project lacks the review index or the
	 * {@link AiReviewFindingRatingIndex}.
	 */
	public static Optional<ProjectReviewIndexes> openReviewIndexes(CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		// Both indexes are required; if either is missing no index is opened, so callers treat the
		// project as having no reviews.
		if (!projectStorageSystem.hasIndex(AiMergeRequestReviewIndex.class) || !projectStorageSystem.hasIndex(AiReviewFindingRatingIndex.class)) {
			return Optional.empty();
		}
		return Optional.of(new ProjectReviewIndexes(
				projectStorageSystem,
				projectStorageSystem.openProjectIndex(AiMergeRequestReviewIndex.class, null),
				projectStorageSystem.openProjectIndex(AiReviewFindingRatingIndex.class, null)
		));
	}

	/**
	 * Static helpers only; instantiation always throws.
	 */
	private AiReviewServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * The review indexes of a project together with its storage system.
	 */
	public record ProjectReviewIndexes(CommitResolvingStorageSystem storageSystem, AiMergeRequestReviewIndex reviewIndex,
									   AiReviewFindingRatingIndex ratingIndex) {
	}
}
