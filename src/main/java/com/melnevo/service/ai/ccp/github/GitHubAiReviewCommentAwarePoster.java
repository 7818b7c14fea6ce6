package com.melnevo.service.ai.ccp.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunBuilder;
import com.melnevo.index.repository.git.github.data.GitHubCommentReaction;
import com.melnevo.index.repository.git.github.data.GitHubPullRequestComment;
import com.melnevo.service.ai.ccp.AiReviewCommentBodies;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Publishes agentic review results on GitHub pull requests as a check run with annotations, and acknowledges the
 * triggering comment with reactions.
 */
@NullMarked
public class GitHubAiReviewCommentAwarePoster implements IAiReviewCommentAwarePoster {

	private static final Logger LOGGER = LogManager.getLogger();

	private final GitHubPullRequestClient client;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final MergeRequestIdentifier mergeRequestIdentifier;
	private final GitHubAiReviewHeadResolver headResolver;
	private final GitHubAiReviewCheckRunHelper checkRunHelper;

	/**
	 * The context of the comment that triggered the AI review.
	 */
	private final AiReviewJobRun.CcpTriggerContext triggerContext;

	private final GitHubAiReviewPosterState state;

	public GitHubAiReviewCommentAwarePoster(GitHubPullRequestClient client,
											PlatformRepositoryIdentifier repositoryIdentifier,
											MergeRequestIdentifier mergeRequestIdentifier,
											GitHubAiReviewHeadResolver headResolver,
											AiReviewJobRun.CcpTriggerContext triggerContext, String contextIdentifier,
											@Nullable String melnevoAiReviewUrl) {
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
		this.headResolver = headResolver;
		this.triggerContext = triggerContext;
		this.checkRunHelper = new GitHubAiReviewCheckRunHelper(client, repositoryIdentifier, contextIdentifier, melnevoAiReviewUrl);
		this.state = GitHubAiReviewPosterState.fromTriggerContext(triggerContext, mergeRequestIdentifier);
	}

	@Override
	public GitHubAiReviewPosterState getState() {
		return state;
	}

	@Override
	public void handleTriggeringCommentReceived() throws ServiceCallException {
		// The acknowledgement reaction is posted first so its id is stored before a failure to
		// resolve HEAD or open the check run can occur.
		state.setAckReactionId(postReaction(GitHubCommentReaction.EReactionType.RECEIVED));
		// Open an in-progress check run on the pull request's HEAD.
		state.setCheckRun(openInProgressCheckRun(headResolver.resolve()));
	}

	/**
	 * Reuses the current in-progress agentic review check run on the revision or creates a new one.
	 */
	private GitHubAiReviewPosterState.CheckRunState openInProgressCheckRun(String revision) throws ServiceCallException {
		Optional<CheckRun> existing = checkRunHelper.findExisting(revision);
		// An unfinished check run on this revision is reused instead of adding a second
		// in-progress one, for example when a repeated trigger is delivered.
		if (existing.isPresent() && existing.get().status() != CheckRun.Status.COMPLETED) {
			// A found check run is not marked as newly created, so closeCheckRunOfDroppedCommand
			// leaves it to its owner.
			return GitHubAiReviewPosterState.CheckRunState.found(existing.get());
		}
		long checkRunId = checkRunHelper.create(revision, GitHubAiReviewCheckRunHelper.inProgress());
		return GitHubAiReviewPosterState.CheckRunState.created(checkRunId, revision);
	}

	@Override
	public void handleSchedulingOutcome(MergeRequestAiReviewService.AiReviewSchedulingOutcome outcome) throws ServiceCallException {
		switch (outcome) {
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.Scheduled ignoredScheduled -> {
				// The reaction and check run created when receiving the comment are kept when the review is scheduled.
			}
			case MergeRequestAiReviewService.AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight deduplicated -> {
				// Comparing with the in-flight trigger's note id is what tells a redelivered
				// comment apart from a second, separate command.
				if (deduplicated.inFlightTriggerNoteId() == triggerContext.triggerNoteId()) {
					// The same comment was delivered again for the already-running review, so leave its
					// reaction and check run untouched.
					return;
				}
				LOGGER.info(
						"Dropped the /melnevo review command in comment {} on PR {}/{}: comment {} already triggered a review that is still running.",
						triggerContext.triggerNoteId(), repositoryIdentifier, pullRequestNumber(),
						deduplicated.inFlightTriggerNoteId());
				// The FAILURE reaction tells the commenter that their command was dropped; if
				// setting it fails, only a warning is logged.
				tryReplaceReaction(GitHubCommentReaction.EReactionType.FAILURE);
				closeCheckRunOfDroppedCommand(deduplicated.inFlightTriggerNoteId());
			}
		}
	}

	/**
	 * Marks the check run that this dropped command just created as skipped in favor of the in-flight trigger.
	 */
	private void closeCheckRunOfDroppedCommand(long inFlightTriggerNoteId) throws ServiceCallException {
		GitHubAiReviewPosterState.CheckRunState checkRun = state.getCheckRun();
		// A reused check run belongs to the in-flight review, so marking it skipped would hide
		// that review's progress.
		if (checkRun == null || !checkRun.newlyCreated()) {
			// Only a check run this command created itself is closed.
			return;
		}
		checkRunHelper.update(checkRun.checkRunId(), checkRun.revision(),
				GitHubAiReviewCheckRunHelper.skipped(AiReviewCommentBodies.buildCanceledReviewBody(inFlightTriggerNoteId)));
	}

	@Override
	public IAiReviewPoster.PostedArtifacts handleOutcome(AiReviewOutcome outcome) throws ServiceCallException {
		return switch (outcome) {
			case AiReviewOutcome.Success success -> handleSuccess(success);
			case AiReviewOutcome.Failed failed -> handleFailure(failed);
		};
	}

	private IAiReviewPoster.PostedArtifacts handleSuccess(AiReviewOutcome.Success success) throws ServiceCallException {
		String reviewedRevision = success.reviewedRevision();
		UnaryOperator<CheckRunBuilder> result = GitHubAiReviewCheckRunHelper.result(success.response());
		GitHubAiReviewPosterState.CheckRunState openedCheckRun = state.getCheckRun();
		long checkRunId;
		// The review may report on a different commit than the one the check run was opened on if
		// HEAD moved in the meantime.
		if (openedCheckRun != null && openedCheckRun.isOn(reviewedRevision)) {
			// The review reported on the commit this run opened its check on; update that check in place.
			checkRunId = openedCheckRun.checkRunId();
			checkRunHelper.update(checkRunId, reviewedRevision, result);
		} else {
			// No check run was opened, or it was opened on another commit than the reviewed one.
			checkRunId = checkRunHelper.createOrUpdate(reviewedRevision, result);
			if (openedCheckRun != null) {
				// Without this update, the check run on the old commit would stay in progress
				// forever. A failure here is only logged, so the published result still counts as
				// success.
				tryPointToReviewedCommit(openedCheckRun, reviewedRevision);
			}
		}
		tryReplaceReaction(GitHubCommentReaction.EReactionType.SUCCESS);
		// The reviewed revision is returned so callers know which commit actually carries the
		// result.
		return new IAiReviewPoster.PostedArtifacts(checkRunId, List.of(), reviewedRevision);
	}

	/**
	 * Completes the check run opened on another commit, pointing to the commit the review reported on.
	 */
	private void tryPointToReviewedCommit(GitHubAiReviewPosterState.CheckRunState openedCheckRun, String reviewedRevision) {
		try {
			checkRunHelper.update(openedCheckRun.checkRunId(), openedCheckRun.revision(),
					GitHubAiReviewCheckRunHelper.reviewedElsewhere(reviewedRevision));
		} catch (ServiceCallException e) {
			LOGGER.warn(
					"Couldn't complete check run {} on commit {} of PR {}/{}, which the review reported past: {}",
					openedCheckRun.checkRunId(), openedCheckRun.revision(), repositoryIdentifier, pullRequestNumber(),
					e.getMessage(), e);
		}
	}

	private IAiReviewPoster.PostedArtifacts handleFailure(AiReviewOutcome.Failed failed) throws ServiceCallException {
		// The reaction is replaced before the check run is touched, so the commenter still sees
		// the failure even if the check run update below throws.
		tryReplaceReaction(GitHubCommentReaction.EReactionType.FAILURE);
		UnaryOperator<CheckRunBuilder> failure = GitHubAiReviewCheckRunHelper.failure(failed.message());
		GitHubAiReviewPosterState.CheckRunState checkRun = state.getCheckRun();
		if (checkRun == null) {
			// There is no check run left to conclude - create one to document the failure
			long checkRunId = checkRunHelper.createOrUpdate(headResolver.resolve(), failure);
			return new IAiReviewPoster.PostedArtifacts(checkRunId, List.of(), null);
		}
		checkRunHelper.update(checkRun.checkRunId(), checkRun.revision(), failure);
		// A failed review reports no reviewed revision.
		return new IAiReviewPoster.PostedArtifacts(checkRun.checkRunId(), List.of(), null);
	}

	/**
	 * Posts the given comment, prefixed with an invisible dedup marker, unless a comment with that marker is
	 * already present on the pull request.
	 */
	@Override
	public void postOneShotComment(EOneShotComment comment) throws ServiceCallException {
		// The marker is searched in every comment body on the pull request, so a repeat call, or
		// one from another run, does not post the same comment twice.
		if (hasComment(comment.dedupMarkerToken())) {
			LOGGER.debug("Skipping one-shot comment {} on PR {}/{}: already present.", comment, repositoryIdentifier,
					pullRequestNumber());
			return;
		}
		String body = AiReviewCommentBodies.buildHtmlInvisibleMarker(comment.dedupMarkerToken()) + "\n\n"
				+ comment.body();
		client.createPullRequestComment(repositoryIdentifier, pullRequestNumber(),
				new GitHubPullRequestComment(body, null));
	}

	private int pullRequestNumber() {
		// Throws ArithmeticException if the id does not fit in an int.
		return Math.toIntExact(mergeRequestIdentifier.id());
	}

	private boolean hasComment(String dedupMarkerToken) throws ServiceCallException {
		return client.getPullRequestComments(repositoryIdentifier, pullRequestNumber()).stream()
				.anyMatch(comment -> comment.body() != null && comment.body().contains(dedupMarkerToken));
	}

	private void tryReplaceReaction(GitHubCommentReaction.EReactionType reactionType) {
		// A failed removal keeps the old id in state, and a successful post then overwrites it, so
		// the old reaction may stay on the comment.
		tryRemovePreviousReaction();
		try {
			state.setAckReactionId(postReaction(reactionType));
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to set the {} reaction on comment {} of PR {}/{}: {}", reactionType,
					triggerContext.triggerNoteId(), repositoryIdentifier, pullRequestNumber(), e.getMessage());
		}
	}

	private void tryRemovePreviousReaction() {
		// 0 means no reaction is recorded. The id is reset to 0 only after a successful delete, so
		// a failed delete can be retried later.
		if (state.getAckReactionId() == 0L) {
			return;
		}
		try {
			client.deletePullRequestCommentReaction(repositoryIdentifier, triggerContext.triggerNoteId(),
					state.getAckReactionId());
			state.setAckReactionId(0L);
		} catch (ServiceCallException e) {
			LOGGER.debug("Failed to remove reaction {} on comment {} of PR {}/{}: {}", state.getAckReactionId(),
					triggerContext.triggerNoteId(), repositoryIdentifier, pullRequestNumber(), e.getMessage());
		}
	}

	private long postReaction(GitHubCommentReaction.EReactionType reactionType) throws ServiceCallException {
		return client.createPullRequestCommentReaction(repositoryIdentifier, triggerContext.triggerNoteId(),
				reactionType);
	}
}
