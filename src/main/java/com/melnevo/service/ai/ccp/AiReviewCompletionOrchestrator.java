package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Platform-agnostic completion orchestration: loads the previous reviews of an MR, cleans them up on the platform,
 * posts the new outcome, and persists the resulting artifact ids.
 * <p>
 * The factory method {@link #forJob} resolves the right {@link IAiReviewCommentAwarePoster} from the job's
 * {@link AiReviewJobRun.CcpTriggerContext} by delegating the per-connector lookup to {@link AiReviewProjectLookup}.
 */
@NullMarked
public class AiReviewCompletionOrchestrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final InternalProjectId projectId;

	private final IndexLayer indexLayer;

	private final IAiReviewCommentAwarePoster poster;

	private final IAiReviewCleaner cleaner;

	private final MergeRequestIdentifier mergeRequestIdentifier;

	public AiReviewCompletionOrchestrator(InternalProjectId projectId, IndexLayer indexLayer,
			IAiReviewCommentAwarePoster poster, IAiReviewCleaner cleaner,
			MergeRequestIdentifier mergeRequestIdentifier) {
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		this.poster = poster;
		this.cleaner = cleaner;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	/**
	 * Resolves the orchestrator for {@code job}, or {@link Optional#empty()} when the project carries no AI review
	 * connector for the job's repository.
	 *
	 * @throws IllegalArgumentException when the job is not CCP-triggered.
	 */
	public static Optional<AiReviewCompletionOrchestrator> forJob(IndexLayer indexLayer, InternalProjectId projectId,
			AiReviewJobRun job) throws StorageException, ServiceCallException {
		MergeRequestIdentifier mergeRequestIdentifier = MergeRequestIdentifier.fromString(job.getMergeRequestId());
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		Optional<IAiReviewConnector> connector = AiReviewProjectLookup.findAiReviewConnectorInProject(indexLayer,
				globalStorageSystem, projectId, mergeRequestIdentifier.repositoryPath());
		// A project without a matching connector yields empty before the job's trigger context is
		// checked, so a job that was not CCP-triggered only throws when a connector exists.
		if (connector.isEmpty()) {
			return Optional.empty();
		}
		AiReviewJobRun.CcpTriggerContext jobContext = job.getCcpContext().orElseThrow(
				() -> new IllegalArgumentException("Job '" + job.getId() + "' is not CCP-triggered."));
		IAiReviewCommentAwarePoster poster = connector.get().createCommentAwarePoster(jobContext,
				mergeRequestIdentifier.id());
		IAiReviewCleaner cleaner = connector.get().createCleaner(mergeRequestIdentifier.id());
		return Optional
				.of(new AiReviewCompletionOrchestrator(projectId, indexLayer, poster, cleaner, mergeRequestIdentifier));
	}

	/**
	 * All stored review entries of this MR, to feed into {@link #completeAfterReview} for cleanup.
	 */
	public List<AiMergeRequestReviewEntry> loadPreviousEntries() throws StorageException {
		// Returns every stored entry of this MR, including ones without posted artifacts; the
		// cleanup skips those.
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReviewEntries(mergeRequestIdentifier);
	}

	/**
	 * Cleans up the MR's previous CCP reviews, posts the successful outcome, and persists the newly-assigned artifact
	 * ids.
	 * <p>
	 * The cleanup walks <em>every</em> carrying-artifact entry supplied by the caller rather than only the most recent
	 * predecessor.
	 */
	public void completeAfterReview(AiMergeRequestReviewEntry entry, List<AiMergeRequestReviewEntry> previousEntries)
			throws ServiceCallException {
		// Cleanup runs before the new outcome is posted, so the new review's artifacts are not
		// among the ones removed; cleanup failures never stop the post.
		cleanupPreviousCcpReviews(previousEntries);
		IAiReviewPoster.PostedArtifacts posted = poster.handleOutcome(
				new IAiReviewCommentAwarePoster.AiReviewOutcome.Success(entry.response(), entry.sourceHead()));
		// If the platform post throws, nothing is persisted and the exception reaches the caller.
		persistPostedArtifacts(entry, posted);
	}

	/**
	 * Surfaces a failure as a {@link IAiReviewCommentAwarePoster.AiReviewOutcome.Failed} outcome with the given
	 * message. Swallows {@link ServiceCallException} from the poster.
	 */
	public void surfaceIncompleteReview(String message) {
		try {
			poster.handleOutcome(new IAiReviewCommentAwarePoster.AiReviewOutcome.Failed(message));
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to report incomplete agentic review with message '{}' on MR {}: {}", message,
					mergeRequestIdentifier, e.getMessage(), e);
		}
	}

	/**
	 * Best-effort deletion of previous CCP-triggered artifacts. If the cleaner succeeds for a predecessor, its artifact
	 * ids are dropped via {@code updatePostedArtifacts(..., 0, List.of(), null)}. A failed predecessor cleanup leaves
	 * the stored ids intact.
	 */
	private void cleanupPreviousCcpReviews(List<AiMergeRequestReviewEntry> previousEntries) {
		for (AiMergeRequestReviewEntry previousEntry : previousEntries) {
			// Skip entries without posted artifacts — there's nothing platform-side to retract.
			if (!previousEntry.hasPostedArtifacts()) {
				continue;
			}
			try {
				// The platform artifacts are removed first and the stored ids are cleared only
				// after that succeeds. If the order were reversed and deletion then failed, the
				// artifacts would stay on the platform with no stored ids left to find them.
				cleaner.cleanupPrevious(previousEntry);
				MergeRequestAiReviewService.updatePostedArtifacts(indexLayer, projectId, mergeRequestIdentifier,
						previousEntry, 0L, List.of(), null);
			} catch (ServiceCallException | StorageException e) {
				// Whichever step failed (the platform cleanup, or clearing the stored ids), leave
				// the predecessor's ids intact so the next callback still sees them.
				LOGGER.warn("Couldn't clean up previous agentic review artifacts on MR {}: {}", mergeRequestIdentifier,
						e.getMessage(), e);
			}
		}
	}

	private void persistPostedArtifacts(AiMergeRequestReviewEntry entry, IAiReviewPoster.PostedArtifacts posted) {
		try {
			MergeRequestAiReviewService.updatePostedArtifacts(indexLayer, projectId, mergeRequestIdentifier, entry,
					posted.summaryNoteId(), posted.postedDiscussionIds(), posted.commit());
		} catch (StorageException e) {
			// Best-effort: the review landed, so the user keeps it regardless. The next run's cleanup
			// will not reach this entry, leaving the inline comments on the MR as a manual cleanup
			// task. Surface ids in the log so the operator can find the orphaned comments.
			LOGGER.warn(
					"Posted the agentic review on MR {} but couldn't persist its artifact ids; they won't be cleaned up by future runs. Summary note id: {}, discussion ids: {}.",
					mergeRequestIdentifier, posted.summaryNoteId(), posted.postedDiscussionIds(), e);
		}
	}
}
