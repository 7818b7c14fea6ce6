package com.melnevo.index.ai.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents an AI review job run for a merge request. Contains all the context needed to execute the review step by
 * step and display the result to the user.
 */
@IndexValueClass
public class AiReviewJobRun extends AsyncServiceJobRun {

	private static final long serialVersionUID = 1L;

	/** The provider-specific ID of the merge request to review, e.g. "123". */
	@JsonProperty
	private final String mergeRequestId;

	/** The ordered list of AI agent IDs used for this review. */
	@JsonProperty
	private final List<String> agentIds;

	/** Epoch timestamp in millis when the review was performed. null while no result has been recorded. */
	@JsonProperty
	private final @Nullable Long reviewTimestamp;

	/** Set when this job was triggered via CCP. */
	@JsonProperty
	private final @Nullable CcpTriggerContext ccpContext;

	/** How many times this job has been restarted. {@code null} means never restarted. */
	@JsonProperty
	private final @Nullable Integer restartCount;

	/**
	 * Jackson entry point that restores every field, including the base-class progress stack and
	 * status, so a stored job reads back unchanged; the copy methods below also go through it.
	 */
	@JsonCreator
	public AiReviewJobRun(@JsonProperty String id, @JsonProperty String username, @JsonProperty String userIp,
			@JsonProperty long startTimestamp, @JsonProperty String jobDescription,
			@JsonProperty @Nullable List<ProcessProgress> progressStack,
			@JsonProperty("status") EJobStatus jobStatus, @JsonProperty String mergeRequestId,
			@JsonProperty List<String> agentIds, @JsonProperty @Nullable Long reviewTimestamp,
			@JsonProperty @Nullable EFailureReason failureReason,
			@JsonProperty @Nullable String failureMessage,
			@JsonProperty @Nullable CcpTriggerContext ccpContext,
			@JsonProperty @Nullable Integer restartCount) {
		// The base class stores username and IP as one UserContext; the copy methods split it
		// again through getUserContext().
		super(id, new UserContext(username, userIp), startTimestamp, jobDescription, progressStack, jobStatus);
		this.mergeRequestId = mergeRequestId;
		this.agentIds = agentIds;
		this.reviewTimestamp = reviewTimestamp;
		this.failureReason = failureReason;
		this.failureMessage = failureMessage;
		this.ccpContext = ccpContext;
		this.restartCount = restartCount;
	}

	/**
	 * Starts a job that was not triggered via CCP; it delegates with a null CCP context.
	 */
	public AiReviewJobRun(String username, String userIp, long startTimestamp, String jobDescription,
			String mergeRequestId, List<String> agentIds) {
		this(username, userIp, startTimestamp, jobDescription, mergeRequestId, agentIds, null);
	}

	public AiReviewJobRun(String username, String userIp, long startTimestamp, String jobDescription,
			String mergeRequestId, List<String> agentIds, @Nullable CcpTriggerContext ccpContext) {
		// Fresh jobs take their ID, progress stack and status from the base-class defaults;
		// result, failure and restart fields start out null.
		super(new UserContext(username, userIp), startTimestamp, jobDescription);
		this.mergeRequestId = mergeRequestId;
		this.agentIds = agentIds;
		this.reviewTimestamp = null;
		this.failureReason = null;
		this.failureMessage = null;
		this.ccpContext = ccpContext;
		this.restartCount = null;
	}

	public String getMergeRequestId() {
		return mergeRequestId;
	}

	public List<String> getAgentIds() {
		return agentIds;
	}

	public @NonNull Optional<Long> getReviewTimestamp() {
		return Optional.ofNullable(reviewTimestamp);
	}

	/** Why the job failed. */
	@ExportToTypeScript
	@IndexValueClass
	public enum EFailureReason {
		/** Re-authentication is required to enable private repository access again. */
		STEP_UP_REQUIRED,
		/** Any other error. */
		ERROR
	}

	/** Why the job failed. Set when the job failed. */
	@JsonProperty
	private final @Nullable EFailureReason failureReason;

	/** Error message when the job failed. Set when the job failed. */
	@JsonProperty
	private final @Nullable String failureMessage;

	public @NonNull Optional<EFailureReason> getFailureReason() {
		return Optional.ofNullable(failureReason);
	}

	public @NonNull Optional<String> getFailureMessage() {
		return Optional.ofNullable(failureMessage);
	}

	/** Returns the CCP trigger context, if this job was started via a CCP agent trigger. */
	public @NonNull Optional<CcpTriggerContext> getCcpContext() {
		return Optional.ofNullable(ccpContext);
	}

	/** Returns the number of times this job has been restarted. */
	public int getRestartCount() {
		// A null count reads as zero, so a job stored before any restart reports 0 instead of
		// failing.
		return Objects.requireNonNullElse(restartCount, 0);
	}

	@Override
	public AiReviewJobRun withDescription(String description) {
		// Every copy method passes all fields explicitly; a new field must be added to each of
		// these calls, or it is silently dropped on the next state change.
		return new AiReviewJobRun(getId(), getUserContext().username(), getUserContext().userIp(), getStartTimestamp(),
				description, getProgressStack(), getStatus(), mergeRequestId, agentIds, reviewTimestamp, failureReason,
				failureMessage, ccpContext, restartCount);
	}

	@Override
	public AiReviewJobRun withProgressStack(List<ProcessProgress> progressStack) {
		return new AiReviewJobRun(getId(), getUserContext().username(), getUserContext().userIp(), getStartTimestamp(),
				getDescription(), progressStack, getStatus(), mergeRequestId, agentIds, reviewTimestamp, failureReason,
				failureMessage, ccpContext, restartCount);
	}

	@Override
	public AiReviewJobRun withJobStatus(EJobStatus jobStatus) {
		return new AiReviewJobRun(getId(), getUserContext().username(), getUserContext().userIp(), getStartTimestamp(),
				getDescription(), getProgressStack(), jobStatus, mergeRequestId, agentIds, reviewTimestamp,
				failureReason, failureMessage, ccpContext, restartCount);
	}

	@Override
	public AiReviewJobRun withStartTimestamp(long startTimestamp) {
		return new AiReviewJobRun(getId(), getUserContext().username(), getUserContext().userIp(), startTimestamp,
				getDescription(), getProgressStack(), getStatus(), mergeRequestId, agentIds, reviewTimestamp,
				failureReason, failureMessage, ccpContext, restartCount);
	}

	/**
	 * Marks the job DONE and clears the failure reason and message, so a job that succeeds after a
	 * restart no longer reports its earlier failure.
	 */
	public AiReviewJobRun withResult(long reviewTimestamp) {
		return new AiReviewJobRun(getId(), getUserContext().username(), getUserContext().userIp(), getStartTimestamp(),
				getDescription(), getProgressStack(), EJobStatus.DONE, mergeRequestId, agentIds, reviewTimestamp, null,
				null, ccpContext, restartCount);
	}

	/**
	 * Keeps any earlier review timestamp; only the status and failure fields change.
	 */
	public AiReviewJobRun withFailure(EFailureReason failureReason, String failureMessage) {
		return new AiReviewJobRun(getId(), getUserContext().username(), getUserContext().userIp(), getStartTimestamp(),
				getDescription(), getProgressStack(), EJobStatus.FAILED, mergeRequestId, agentIds, reviewTimestamp,
				failureReason, failureMessage, ccpContext, restartCount);
	}

	/** Marks the job as running again and increments its restart count. */
	public AiReviewJobRun withRestartClaim() {
		// Unlike withResult, this keeps the previous failure reason and message, so a restarted
		// job still reports them until it records a new result.
		return new AiReviewJobRun(getId(), getUserContext().username(), getUserContext().userIp(), getStartTimestamp(),
				getDescription(), getProgressStack(), EJobStatus.RUNNING, mergeRequestId, agentIds, reviewTimestamp,
				failureReason, failureMessage, ccpContext, getRestartCount() + 1);
	}

	/**
	 * The name of the user this review was triggered by: the author of the triggering GitLab note for CCP-triggered
	 * jobs, otherwise the {@linkplain #getUsername() user} who started the job.
	 */
	public String getTriggeredBy() {
		// The note author wins over the job's own user whenever a CCP context is present.
		return getCcpContext()
				.map(CcpTriggerContext::noteAuthorUsername)
				.orElseGet(this::getUsername);
	}

	/**
	 * The GitLab notes of a CCP-triggered review. The acknowledgement reaction and progress note IDs are 0 until they
	 * have been posted.
	 */
	@IndexValueClass
	public record CcpTriggerContext(
			@JsonProperty("triggerNoteId") long triggerNoteId,
			// the note's thread root
			@JsonProperty("triggerDiscussionId") @Nullable String triggerDiscussionId,
			/**
			 * The 👍 reaction added to the trigger replying that the job was accepted.
			 */
			@JsonProperty("ackReactionId") long ackReactionId,
			// 0 while no progress note has been posted yet
			@JsonProperty("progressNoteId") long progressNoteId,
			@JsonProperty("progressNoteRevision") @Nullable String progressNoteRevision,
			/**
			 * The username of who triggered the review via a @melnevo CCP agent trigger.
			 */
			@JsonProperty("noteAuthorUsername") String noteAuthorUsername) implements Serializable {

		private static final long serialVersionUID = 1L;

		public static CcpTriggerContext forNewTrigger(long triggerNoteId, @Nullable String triggerDiscussionId,
				String noteAuthorUsername) {
			// The reaction and progress note IDs start at 0, meaning nothing has been posted yet,
			// and the revision starts out null.
			return new CcpTriggerContext(triggerNoteId, triggerDiscussionId, 0L, 0L, null, noteAuthorUsername);
		}

		public CcpTriggerContext withPostedArtifacts(long ackReactionId, long progressNoteId,
				@Nullable String progressNoteRevision) {
			// Returns a new context; the trigger note, discussion and author are carried over
			// unchanged.
			return new CcpTriggerContext(triggerNoteId, triggerDiscussionId, ackReactionId, progressNoteId,
					progressNoteRevision, noteAuthorUsername);
		}
	}
}
