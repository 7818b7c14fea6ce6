package com.melnevo.service.ai.ccp.github;

import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.service.ai.ccp.IAiReviewPosterState;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A poster's view of the artifacts an AI review run has posted onto a GitHub Pull Request: the acknowledging reaction
 * and the check run the results are reported through.
 */
@NullMarked
public class GitHubAiReviewPosterState implements IAiReviewPosterState {

	private static final Logger LOGGER = LogManager.getLogger();

	private long ackReactionId;
	private @Nullable CheckRunState checkRun;

	private GitHubAiReviewPosterState(long ackReactionId, @Nullable CheckRunState checkRun) {
		this.ackReactionId = ackReactionId;
		this.checkRun = checkRun;
	}

	/**
	 * Creates a poster state from the trigger context of the job. A check run that the context names only partly
	 * (id without commit or commit without id) is logged and not recovered.
	 */
	static GitHubAiReviewPosterState fromTriggerContext(AiReviewJobRun.CcpTriggerContext triggerContext,
														MergeRequestIdentifier mergeRequestIdentifier) {
		return new GitHubAiReviewPosterState(triggerContext.ackReactionId(),
				recoverCheckRun(triggerContext, mergeRequestIdentifier));
	}

	private static @Nullable CheckRunState recoverCheckRun(AiReviewJobRun.CcpTriggerContext triggerContext,
														   MergeRequestIdentifier mergeRequestIdentifier) {
		// The check run id and commit are stored in the progress note fields of the trigger
		// context; an id of 0 means no check run.
		long checkRunId = triggerContext.progressNoteId();
		String revision = triggerContext.progressNoteRevision();
		// Both absent means the previous run posted no check run, which is normal and not logged.
		if (checkRunId == 0 && revision == null) {
			return null;
		}
		if (checkRunId == 0) {
			LOGGER.error("The job record of PR {} names the commit {} of its check run but not the check run's " +
					"id.", mergeRequestIdentifier, revision);
			return null;
		}
		if (revision == null) {
			LOGGER.error("The job record of PR {} names check run {} but not the commit it sits on.",
					mergeRequestIdentifier, checkRunId);
			return null;
		}
		// Recovered check runs count as not newly created, since this poster did not create them.
		return CheckRunState.recovered(checkRunId, revision);
	}

	public long getAckReactionId() {
		return ackReactionId;
	}

	public void setAckReactionId(long ackReactionId) {
		this.ackReactionId = ackReactionId;
	}

	public @Nullable CheckRunState getCheckRun() {
		return checkRun;
	}

	public void setCheckRun(CheckRunState checkRun) {
		this.checkRun = checkRun;
	}

	@Override
	public AiReviewJobRun.CcpTriggerContext toJobContext(AiReviewJobRun.CcpTriggerContext triggerContext) {
		// Without a check run the context records id 0 and no revision, the same pair
		// recoverCheckRun reads back as no check run.
		if (checkRun == null) {
			return triggerContext.withPostedArtifacts(ackReactionId, 0, null);
		}
		return triggerContext.withPostedArtifacts(ackReactionId, checkRun.checkRunId(), checkRun.revision());
	}

	/**
	 * The check run standing on a commit.
	 *
	 * @param newlyCreated {@code true} iff this poster created the check run itself.
	 */
	public record CheckRunState(long checkRunId, String revision, boolean newlyCreated) {

		static CheckRunState created(long checkRunId, String revision) {
			return new CheckRunState(checkRunId, revision, true);
		}

		static CheckRunState found(CheckRun checkRun) {
			// A check run read from GitHub without id or head SHA cannot be reported through, so
			// it fails fast with NullPointerException.
			return new CheckRunState(
					Objects.requireNonNull(checkRun.id(), "The check run to report through has no id."),
					Objects.requireNonNull(checkRun.headSha(), "The check run to report through names no commit."), false);
		}

		/**
		 * A check run as the job record of the previous run names it: its id and the commit it was posted to.
		 */
		static CheckRunState recovered(long checkRunId, String revision) {
			return new CheckRunState(checkRunId, revision, false);
		}

		/**
		 * Comparison is exact string equality, so a short SHA never matches the full SHA of the
		 * same commit.
		 */
		boolean isOn(String revision) {
			return this.revision.equals(revision);
		}
	}
}
