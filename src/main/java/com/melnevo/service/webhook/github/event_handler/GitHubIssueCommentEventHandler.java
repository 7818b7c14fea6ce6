package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.service.ai.ccp.AiReviewCcpCommentSchedulingHelper;
import com.melnevo.service.ai.ccp.AiReviewProjectLookup;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewConnector;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.service.ai.ccp.SlashCommandParser;
import com.melnevo.service.webhook.github.data.IssueCommentEventPayload;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;

/**
 * Reacts to {@code issue_comment} webhook events and reads each comment to see what we need to do in response. In most
 * cases this means looking for a slash command addressing Melnevo and discarding the rest.
 *
 * <p>Only newly created comments on pull requests are considered; comments on plain issues are ignored. The comment
 * has to start with a known slash command.
 *
 * <p>To trigger a review, the comment author and the pull request author have to be the same account (we compare
 * their ids rather than just the login), and the pull request has to be open.
 */
class GitHubIssueCommentEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String COMMENT_CREATED_ACTION = "created";
	private static final String AI_REVIEW_TRIGGER_ALLOWED_PULL_REQUEST_STATE = "open";

	private final GlobalStorageSystem globalStorageSystem;
	private final MergeRequestAiReviewService ccpAiReviewService;

	GitHubIssueCommentEventHandler(IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
								   MergeRequestAiReviewService ccpAiReviewService) {
		super(indexLayer);
		this.globalStorageSystem = globalStorageSystem;
		this.ccpAiReviewService = ccpAiReviewService;
	}

	@Override
	public void handle(@Language("JSON") String eventPayload)
			throws StorageException, JsonSerializationException {
		IssueCommentEventPayload issueCommentEventPayload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload,
				IssueCommentEventPayload.class);
		// The issue check comes before the action check, so plain-issue comments are dropped
		// regardless of action; the action is assumed non-null.
		if (issueCommentEventPayload.issue().pullRequest() == null) {
			// The comment belongs to an issue, not a PR. We're only interested in PR comments.
			return;
		}
		if (!issueCommentEventPayload.action().equals(COMMENT_CREATED_ACTION)) {
			return;
		}
		handleSlashCommand(issueCommentEventPayload);
	}

	/**
	 * Tries to parse the slash command out of the comment body and, if it parses, dispatches the work. Anything that
	 * does not parse is ignored. A comment that mentions {@code /melnevo} but still didn't parse gets logged at
	 * {@code debug}.
	 */
	private void handleSlashCommand(IssueCommentEventPayload event) {
		SlashCommandParser.ESlashCommand slashCommand = SlashCommandParser.parse(event.comment().body()).orElse(null);
		if (slashCommand == null) {
			logIgnoredMelnevoMention(event);
			return;
		}
		if (slashCommand == SlashCommandParser.ESlashCommand.REVIEW) {
			// Only REVIEW triggers work here; any other recognized command is parsed but has no
			// effect, so adding a command to the parser needs a matching branch here.
			triggerAiReviewIfApplicable(event);
		}
	}

	/**
	 * Looks for a Melnevo project that has the agentic-review (CCP) feature turned on for this GitHub repository.
	 * If no such project exists, the comment is silently ignored. If one is found but CCP is off on it, posts a
	 * one-shot comment on the PR. If the project found has the feature enabled, schedules an AI review.
	 */
	private void triggerAiReviewIfApplicable(IssueCommentEventPayload event) {
		if (!isTriggerEligible(event)) {
			return;
		}
		// Checked before any lookup so that an instance in shadow mode never schedules a review or
		// posts a comment on the pull request.
		if (ShadowModeOption.isShadowModeEnabledOrAssumeEnabled(globalStorageSystem)) {
			LOGGER.info("Ignoring the /melnevo review command on {}: shadow mode is enabled, so this instance " +
					"does not write to the pull request.", describePullRequest(event));
			return;
		}
		try {
			scheduleAiReviewTrigger(event);
		} catch (StorageException | RuntimeException e) {
			LOGGER.warn("Failed to schedule agentic review on {} (comment id {}): {}",
					describePullRequest(event), event.comment().id(), e.getMessage(), e);
		}
	}

	private void scheduleAiReviewTrigger(IssueCommentEventPayload event) throws StorageException {
		// Only the single clone URL from the payload is used to match projects, so a project
		// configured with another URL form of the same repository is matched by full name alone.
		List<String> cloneUrls = List.of(event.repository().cloneUrl());
		AiReviewJobRun.CcpTriggerContext triggerContext = AiReviewJobRun.CcpTriggerContext.forNewTrigger(
				event.comment().id(), null,
				event.comment().author().getLogin());
		// The first project with the review feature on wins; the match order is decided by the
		// lookup, not here.
		Optional<IAiReviewConnector> match = AiReviewProjectLookup.findFirstAiReviewProject(
				indexLayer, globalStorageSystem, event.repository().fullName(), cloneUrls, "github");
		if (match.isEmpty()) {
			// Reached when no project has the feature on; the helper still stays silent unless
			// some project is connected to the repository.
			postFeatureDisabledCommentIfApplicable(event, cloneUrls, triggerContext);
			return;
		}
		AiReviewCcpCommentSchedulingHelper.scheduleReview(indexLayer, ccpAiReviewService, match.get(), triggerContext,
				event.issue().number());
	}

	/**
	 * Decides whether to inform the user that the agentic-review feature is off on their side, and posts that message
	 * on the PR if so. We only do this when the repo is connected to a Melnevo project at all. If it isn't, we
	 * stay silent.
	 */
	private void postFeatureDisabledCommentIfApplicable(IssueCommentEventPayload event, List<String> cloneUrls,
														AiReviewJobRun.CcpTriggerContext triggerContext)
			throws StorageException {
		// A second, broader lookup: any connected project, regardless of the opt-in, decides
		// whether the hint is worth posting.
		Optional<IAiReviewConnector> connectedProject = AiReviewProjectLookup.findFirstProjectForRepo(
				indexLayer, globalStorageSystem, event.repository().fullName(), cloneUrls, "github");
		if (connectedProject.isEmpty()) {
			LOGGER.debug("Ignoring /melnevo review on {}: repository is not connected to any Melnevo project.",
					describePullRequest(event));
			return;
		}
		LOGGER.info("Posting feature-disabled hint on {}: repository is connected to Melnevo but no project has " +
				"the agentic-review opt-in enabled.", describePullRequest(event));
		try {
			connectedProject.get().createCommentAwarePoster(triggerContext, event.issue().number())
					.postOneShotComment(IAiReviewCommentAwarePoster.EOneShotComment.FEATURE_DISABLED);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to post feature-disabled hint on {}: {}", describePullRequest(event), e.getMessage(),
					e);
		}
	}

	/**
	 * Requires the comment author and the pull request author to be the same account, compared by immutable user id
	 * rather than login, and requires the pull request to still be open.
	 */
	private static boolean isTriggerEligible(IssueCommentEventPayload event) {
		IssueCommentEventPayload.IssuePayload pullRequest = event.issue();
		// Ids are primitives compared with !=, so a renamed login still matches while a different
		// account with a reused login does not.
		if (event.comment().author().getId() != pullRequest.author().getId()) {
			LOGGER.debug("Ignoring /melnevo slash command on {}: comment author (id {}, login {}) is not the " +
							"pull request author (id {}).",
					describePullRequest(event), event.comment().author().getId(),
					event.comment().author().getLogin(), pullRequest.author().getId());
			return false;
		}
		// Constant-first equals keeps a missing state from throwing; a null state is treated as
		// not open.
		if (!AI_REVIEW_TRIGGER_ALLOWED_PULL_REQUEST_STATE.equals(pullRequest.state())) {
			LOGGER.debug("Ignoring /melnevo slash command on {}: state is {}.",
					describePullRequest(event), pullRequest.state());
			return false;
		}
		return true;
	}

	private static void logIgnoredMelnevoMention(IssueCommentEventPayload event) {
		String commentBody = event.comment().body();
		// Comments that never mention /melnevo are dropped without logging, so ordinary
		// discussion does not flood the debug log.
		if (!StringUtils.containsIgnoreCase(commentBody, "/melnevo")) {
			return;
		}
		LOGGER.debug("Ignoring comment {} on {}: mentions /melnevo but is not a recognized slash command. " +
						"The command must be the first text in the comment and a supported command " +
						"(e.g. \"/melnevo review\"). Comment starts with: \"{}\"",
				event.comment().id(), describePullRequest(event), StringUtils.getFirstLine(commentBody.strip()));
	}

	private static String describePullRequest(IssueCommentEventPayload event) {
		// Example: repository owner/repo and PR 42 give "PR owner/repo/42".
		return "PR " + event.repository().fullName() + "/" + event.issue().number();
	}
}
