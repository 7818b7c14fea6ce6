package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.service.ai.ccp.AiReviewCcpCommentSchedulingHelper;
import com.melnevo.service.ai.ccp.AiReviewProjectLookup;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewConnector;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.service.ai.ccp.SlashCommandParser;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Handles GitLab {@code Note Hook} events and translates posted MR comments into CCP trigger
 * context: a Melnevo slash command ({@code /melnevo review}) on an MR schedules an agentic
 * review.
 */
class GitLabAiReviewNoteHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Value of {@code object_attributes.noteable_type} for MR-targeted notes (the spelling GitLab
	 * uses in the Note Hook payload).
	 */
	private static final String NOTEABLE_TYPE_MERGE_REQUEST = "MergeRequest";

	/**
	 * GitLab MR state that makes an MR a valid target for an agentic-review trigger. MRs in any
	 * other state are ignored.
	 */
	private static final String AI_REVIEW_TRIGGER_ALLOWED_MR_STATE = "opened";

	private final IndexLayer indexLayer;
	private final GlobalStorageSystem globalStorageSystem;
	private final MergeRequestAiReviewService ccpAiReviewService;

	GitLabAiReviewNoteHandler(IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
			MergeRequestAiReviewService ccpAiReviewService) {
		this.indexLayer = indexLayer;
		this.globalStorageSystem = globalStorageSystem;
		this.ccpAiReviewService = ccpAiReviewService;
	}

	/**
	 * Handles the {@code Note Hook} webhook event triggered for notes in a GitLab repository.
	 *
	 * <p>Only notes on merge requests ({@code object_attributes.noteable_type == "MergeRequest"})
	 * are considered. Notes attached to a diff line (non-null {@code object_attributes.position})
	 * are ignored; only general MR-level comments can trigger a review. Notes on other noteable
	 * types are ignored as well.
	 *
	 * <p>Slash-command trigger logic: a note starting with {@code /melnevo review} schedules an
	 * agentic review on the MR, but only when the note author is the MR author (matching
	 * {@code user.id} against {@code merge_request.author_id}) and the MR state is
	 * {@value #AI_REVIEW_TRIGGER_ALLOWED_MR_STATE}. Nothing is scheduled while shadow mode is
	 * enabled.
	 */
	void handleNoteEvent(@Language("JSON") String payload) throws BadRequestException {
		GitLabNoteEvent noteEvent = deserializeNoteEvent(payload);

		Optional<SlashCommandTrigger> trigger = validateSlashCommandTrigger(noteEvent);
		if (trigger.isEmpty()) {
			return;
		}
		SlashCommandTrigger validated = trigger.get();

		if (ShadowModeOption.isShadowModeEnabledOrAssumeEnabled(globalStorageSystem)) {
			LOGGER.info(
					"Ignoring the /melnevo review command on MR {}/{}: shadow mode is enabled, so this instance does not write to the merge request.",
					validated.project().pathWithNamespace, validated.mergeRequest().iid);
			return;
		}
		try {
			scheduleAiReviewTrigger(validated.project(), validated.mergeRequest(), validated.attributes(), validated.user());
		} catch (StorageException e) {
			LOGGER.warn("Failed to schedule agentic review on MR {}/{} (note id {}): {}",
					validated.project().pathWithNamespace, validated.mergeRequest().iid,
					validated.attributes().id, e.getMessage(), e);
		}
	}

	/**
	 * Shape-validates the note event and, for a slash command ({@code /melnevo review}), checks
	 * whether it is eligible to schedule an agentic review. Diff-line notes are ignored (the
	 * slash command must apply to the whole MR), notes ignored by policy (non-open MR,
	 * non-author) are dropped with a log trail, and only a fully eligible command survives into
	 * scheduling.
	 */
	private static Optional<SlashCommandTrigger> validateSlashCommandTrigger(GitLabNoteEvent noteEvent) {
		GitLabNoteAttributes attributes = noteEvent.objectAttributes;
		GitLabNoteMergeRequest mergeRequest = noteEvent.mergeRequest;
		if (attributes == null || !NOTEABLE_TYPE_MERGE_REQUEST.equals(attributes.noteableType) || mergeRequest == null) {
			return Optional.empty();
		}
		boolean isDiffLineComment = attributes.position != null;
		if (isDiffLineComment) {
			return Optional.empty();
		}
		boolean isMelnevoSlashCommand = SlashCommandParser.parse(attributes.note).isPresent();
		if (!isMelnevoSlashCommand) {
			logIgnoredMelnevoMention(noteEvent, attributes, mergeRequest);
			return Optional.empty();
		}
		return validateTriggerEligibility(noteEvent, attributes, mergeRequest);
	}

	/**
	 * Gate checks for an already-parsed {@code /melnevo review} command. The command is honored
	 * only when the note author is the MR author, the MR is in the
	 * {@value #AI_REVIEW_TRIGGER_ALLOWED_MR_STATE} state and the payload carries a project.
	 */
	private static Optional<SlashCommandTrigger> validateTriggerEligibility(GitLabNoteEvent noteEvent,
			GitLabNoteAttributes attributes, GitLabNoteMergeRequest mergeRequest) {
		GitLabWebhookUser user = noteEvent.user;
		if (user == null) {
			LOGGER.debug("Ignoring /melnevo slash command on MR {}/{}: note carries no author.",
					pathOrPlaceholder(noteEvent.project), mergeRequest.iid);
			return Optional.empty();
		}
		if (user.id != mergeRequest.authorId) {
			LOGGER.debug(
					"Ignoring /melnevo slash command on MR {}/{}: note author (id {}, username {}) is not the MR author (id {}).",
					pathOrPlaceholder(noteEvent.project), mergeRequest.iid, user.id, user.username,
					mergeRequest.authorId);
			return Optional.empty();
		}
		if (!AI_REVIEW_TRIGGER_ALLOWED_MR_STATE.equals(mergeRequest.state)) {
			LOGGER.debug("Ignoring /melnevo slash command on MR {}/{}: state is {}.",
					pathOrPlaceholder(noteEvent.project), mergeRequest.iid, mergeRequest.state);
			return Optional.empty();
		}
		GitLabWebhookProject project = noteEvent.project;
		if (project == null) {
			LOGGER.warn("Note Hook for MR {} has no project block; cannot schedule the agentic review.",
					mergeRequest.iid);
			return Optional.empty();
		}
		return Optional.of(new SlashCommandTrigger(project, mergeRequest, attributes, user));
	}

	/**
	 * Logs the outcome for a note that mentions {@code /melnevo} but does not open with a
	 * recognized slash command, so users can see why a near-miss was ignored. Notes that do not
	 * mention Melnevo at all are not logged.
	 */
	private static void logIgnoredMelnevoMention(GitLabNoteEvent noteEvent, GitLabNoteAttributes attributes,
			GitLabNoteMergeRequest mergeRequest) {
		if (attributes.note == null || !StringUtils.containsIgnoreCase(attributes.note, "/melnevo")) {
			return;
		}
		LOGGER.debug(
				"Ignoring note {} on MR {}/{}: mentions /melnevo but is not a recognized slash command. " +
						"The command must be the first text in the note and a supported command (e.g. \"/melnevo review\"). " +
						"Note starts with: \"{}\"",
				attributes.id, pathOrPlaceholder(noteEvent.project), mergeRequest.iid,
				StringUtils.getFirstLine(attributes.note.strip()));
	}

	/**
	 * Returns {@code project.pathWithNamespace} unless {@code project} is missing, in which case
	 * {@code "?"} is returned so the calling log statement does not need its own null-check.
	 */
	private static String pathOrPlaceholder(@Nullable GitLabWebhookProject project) {
		if (project == null) {
			return "?";
		}
		return project.pathWithNamespace;
	}

	/**
	 * Schedules an MR-AI-review trigger for a Melnevo-gated {@code /melnevo review} slash
	 * command. The lookup is centralised in {@link AiReviewProjectLookup}: it returns the first
	 * AI-review-enabled Melnevo project connected to the repo for scheduling; if there is none,
	 * the feature-disabled hint may be posted instead.
	 */
	private void scheduleAiReviewTrigger(GitLabWebhookProject project, GitLabNoteMergeRequest mergeRequest,
			GitLabNoteAttributes attributes, GitLabWebhookUser user) throws StorageException {
		List<String> cloneUrls = collectCloneUrls(project);
		String noteAuthorUsername = Objects.requireNonNullElse(user.username, user.name);
		AiReviewJobRun.CcpTriggerContext triggerContext = AiReviewJobRun.CcpTriggerContext.forNewTrigger(
				attributes.id, attributes.discussionId, noteAuthorUsername);
		Optional<IAiReviewConnector> match =
				AiReviewProjectLookup.findFirstAiReviewProject(indexLayer, globalStorageSystem,
						project.pathWithNamespace, cloneUrls, "gitlab");
		if (match.isEmpty()) {
			postFeatureDisabledCommentIfApplicable(project, cloneUrls, triggerContext, mergeRequest);
			return;
		}
		AiReviewCcpCommentSchedulingHelper.scheduleReview(indexLayer, ccpAiReviewService,
				match.get(), triggerContext, mergeRequest.iid);
	}

	/**
	 * Returns the HTTPS and (if present, rewritten) SSH clone URLs GitLab advertised for the
	 * project, in HTTPS-first order.
	 */
	private static List<String> collectCloneUrls(GitLabWebhookProject project) {
		if (StringUtils.isEmpty(project.sshUrlToRepo)) {
			return List.of(project.gitHttpUrl);
		}
		return List.of(project.gitHttpUrl, GitUtils.rewriteGitAtUrl(project.sshUrlToRepo));
	}

	/**
	 * Posts the one-shot feature-disabled hint when the MR is connected to a Melnevo project
	 * but no such project has the agentic-review opt-in enabled. Posts nothing when the
	 * repository isn't connected at all.
	 */
	private void postFeatureDisabledCommentIfApplicable(GitLabWebhookProject project, List<String> cloneUrls,
			AiReviewJobRun.CcpTriggerContext triggerContext, GitLabNoteMergeRequest mergeRequest) throws StorageException {
		Optional<IAiReviewConnector> connectedProject =
				AiReviewProjectLookup.findFirstProjectForRepo(indexLayer, globalStorageSystem,
						project.pathWithNamespace, cloneUrls, "gitlab");
		if (connectedProject.isEmpty()) {
			LOGGER.debug(
					"Ignoring /melnevo review on MR {}/{}: repository is not connected to any Melnevo project.",
					project.pathWithNamespace, mergeRequest.iid);
			return;
		}
		LOGGER.info(
				"Posting feature-disabled hint on MR {}/{}: repository is connected to Melnevo but no project has the agentic-review opt-in enabled.",
				project.pathWithNamespace, mergeRequest.iid);
		try {
			connectedProject.get().createCommentAwarePoster(triggerContext, mergeRequest.iid)
					.postOneShotComment(IAiReviewCommentAwarePoster.EOneShotComment.FEATURE_DISABLED);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to post feature-disabled hint on MR {}/{}: {}",
					project.pathWithNamespace, mergeRequest.iid, e.getMessage());
		}
	}

	/**
	 * Deserializes a GitLab Note Hook payload, translating SolmeRio JSON errors into
	 * {@link BadRequestException}.
	 */
	private static GitLabNoteEvent deserializeNoteEvent(@Language("JSON") String content) throws BadRequestException {
		try {
			return JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabNoteEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
	}

	/**
	 * A validated MR slash-command trigger waiting to be scheduled, carrying the pieces
	 * {@link #handleNoteEvent} forwards to {@link #scheduleAiReviewTrigger}.
	 */
	private record SlashCommandTrigger(GitLabWebhookProject project, GitLabNoteMergeRequest mergeRequest,
									   GitLabNoteAttributes attributes, GitLabWebhookUser user) {
	}

	/**
	 * Minimal shape of a Note Hook payload - only the fields we read.
	 */
	private static class GitLabNoteEvent {
		@JsonProperty("project")
		private @Nullable GitLabWebhookProject project;
		@JsonProperty("object_attributes")
		private @Nullable GitLabNoteAttributes objectAttributes;
		/**
		 * The user who posted the note.
		 */
		@JsonProperty("user")
		private @Nullable GitLabWebhookUser user;
		@JsonProperty("merge_request")
		private @Nullable GitLabNoteMergeRequest mergeRequest;
	}

	/**
	 * The note itself ({@code object_attributes} of the Note Hook payload).
	 */
	private static class GitLabNoteAttributes {
		@JsonProperty("id")
		private long id;
		@JsonProperty("note")
		private @Nullable String note;
		@JsonProperty("noteable_type")
		private @Nullable String noteableType;
		/**
		 * Discussion-thread id this note belongs to.
		 */
		@JsonProperty("discussion_id")
		private @Nullable String discussionId;
		/**
		 * Diff position context. Populated for notes attached to a diff line; {@code null} for
		 * general MR-level comments.
		 */
		@JsonProperty("position")
		private @Nullable Object position;
	}

	/**
	 * MR context attached to MR-targeted Note Hook payloads. Used by the slash-command trigger
	 * path to verify the MR is in a state that makes a new review meaningful (only {@value
	 * #AI_REVIEW_TRIGGER_ALLOWED_MR_STATE} qualifies).
	 */
	private static class GitLabNoteMergeRequest {
		@JsonProperty("iid")
		private long iid;
		@JsonProperty("state")
		private @Nullable String state;
		/**
		 * Numeric author_id of the MR. Compared against the note author's {@code user.id} to
		 * decide whether a {@code /melnevo review} slash command may schedule an agentic
		 * review; a command from anyone else is ignored.
		 */
		@JsonProperty("author_id")
		private long authorId;
	}
}
