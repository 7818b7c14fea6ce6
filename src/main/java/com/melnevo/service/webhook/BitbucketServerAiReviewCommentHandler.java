package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.service.ai.ccp.AiReviewCcpCommentSchedulingHelper;
import com.melnevo.service.ai.ccp.AiReviewProjectLookup;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewConnector;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.service.ai.ccp.SlashCommandParser;
import com.melnevo.service.ai.ccp.bitbucket.BitbucketServerAiReviewConnector;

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
 * Schedules Agentic Code Review (AI Review) runs for Bitbucket Server pull-request comment events that carry a
 * {@code /melnevo review} slash command posted by the PR author. The command is the first thing said in the comment.
 */
class BitbucketServerAiReviewCommentHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PR_STATE_OPEN = "OPEN";

	private final IndexLayer indexLayer;
	private final GlobalStorageSystem globalStorageSystem;
	private final MergeRequestAiReviewService ccpAiReviewService;

	/** Creates the handler with the services needed to schedule AI Review runs. */
	BitbucketServerAiReviewCommentHandler(IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
										  MergeRequestAiReviewService ccpAiReviewService) {
		this.indexLayer = indexLayer;
		this.globalStorageSystem = globalStorageSystem;
		this.ccpAiReviewService = ccpAiReviewService;
	}

	/**
	 * Handles a pull-request comment webhook event: if the comment carries a {@code /melnevo review} slash command
	 * posted by the PR author, schedules an on-demand AI Review run; otherwise ignores the event.
	 */
	void handleCommentEvent(@Language("JSON") String payload) throws BadRequestException {
		BitbucketCommentEvent commentEvent = deserializeCommentEvent(payload);
		Optional<SlashCommandTrigger> trigger = tryValidateSlashCommandTrigger(commentEvent);
		if (trigger.isEmpty()) {
			return;
		}
		SlashCommandTrigger validated = trigger.get();
		// The shadow-mode check runs after validation, so that only real triggers are logged at
		// INFO. Events that are merely ignored stay at DEBUG or WARN. The check also comes before
		// any lookup or remote call, because in shadow mode nothing may be posted to the pull
		// request.
		if (ShadowModeOption.isShadowModeEnabledOrAssumeEnabled(globalStorageSystem)) {
			LOGGER.info(
					"Ignoring the /melnevo review command on PR {}!{}: shadow mode is enabled, so this instance does "
							+ "not write to the pull request.",
					validated.repositoryIdentifier().asRepositoryPath(), validated.pullRequest().id());
			return;
		}
		try {
			scheduleAiReviewTrigger(validated);
		} catch (StorageException | RuntimeException e) {
			LOGGER.warn("Failed to schedule agentic review for PR {}!{} (comment id {}): {}",
					validated.repositoryIdentifier().asRepositoryPath(), validated.pullRequest().id(),
					validated.comment().id, e.getMessage(), e);
		}
	}

	/** Validates the comment event and returns a {@link SlashCommandTrigger} when it should schedule a run. */
	private static Optional<SlashCommandTrigger> tryValidateSlashCommandTrigger(BitbucketCommentEvent commentEvent) {
		try {
			return validateSlashCommandTrigger(commentEvent);
		} catch (RuntimeException e) {
			// Validation failures are operator-actionable (logged as WARN so they stand out) but must not fail the webhook.
			LOGGER.warn("Ignoring a pull-request comment event that could not be validated as a /melnevo "
					+ "review trigger: {}", e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Validates the comment event and returns a {@link SlashCommandTrigger} when it should schedule a run. */
	private static Optional<SlashCommandTrigger> validateSlashCommandTrigger(BitbucketCommentEvent commentEvent) {
		EventComment comment = commentEvent.comment;
		BitbucketServerPullRequest pullRequest = commentEvent.pullRequest;
		if (comment == null || pullRequest == null) {
			return Optional.empty();
		}
		// Bitbucket sets commentParentId only for replies. A null value marks a top-level comment.
		if (commentEvent.commentParentId != null) {
			// Replies inside the thread are not slash-command triggers — only top-level comments qualify.
			return Optional.empty();
		}
		if (SlashCommandParser.parse(comment.text).isEmpty()) {
			logIgnoredMelnevoMention(comment, pullRequest);
			return Optional.empty();
		}
		return validateTriggerEligibility(commentEvent, comment, pullRequest);
	}

	/** Checks that a parsed {@code /melnevo} command is eligible and returns a {@link SlashCommandTrigger}. */
	private static Optional<SlashCommandTrigger> validateTriggerEligibility(BitbucketCommentEvent commentEvent,
																			 EventComment comment,
																			 BitbucketServerPullRequest pullRequest) {
		// This path is computed up front so every log line below can name the repository, even
		// when target data is missing and "?" is used instead.
		String repositoryPath = pathOrPlaceholder(pullRequest);
		CommentEventActor actor = commentEvent.actor;
		if (actor == null || actor.name == null) {
			LOGGER.warn("Ignoring /melnevo slash command on PR {}!{}: comment carries no author.", repositoryPath,
					pullRequest.id());
			return Optional.empty();
		}
		String pullRequestAuthorName = extractPullRequestAuthorName(pullRequest);
		// The author name may be null when the PR has no author or author user. In that case
		// equalsIgnoreCase returns false and the trigger is ignored, so a PR without a known
		// author can never be reviewed on demand. The match ignores case, so "Alice" and "alice"
		// count as the same user.
		if (!actor.name.equalsIgnoreCase(pullRequestAuthorName)) {
			LOGGER.debug("Ignoring /melnevo slash command on PR {}!{}: comment author ({}) is not the PR author "
					+ "({}).", repositoryPath, pullRequest.id(), actor.name, pullRequestAuthorName);
			return Optional.empty();
		}
		// The comparison is case-sensitive against "OPEN", so MERGED, DECLINED or a null state all
		// stop the trigger.
		if (!PR_STATE_OPEN.equals(pullRequest.state())) {
			LOGGER.debug("Ignoring /melnevo slash command on PR {}!{}: state is {}.", repositoryPath,
					pullRequest.id(), pullRequest.state());
			return Optional.empty();
		}
		BitbucketInstallationRepositories.InstallationRepository repository = extractTargetRepository(pullRequest);
		if (repository == null) {
			LOGGER.warn("Comment event for PR {}!{} has no target repository data; cannot schedule the agentic "
					+ "review.", repositoryPath, pullRequest.id());
			return Optional.empty();
		}
		// The identifier is rebuilt from the target repository, not the source. For a PR opened
		// from a fork, the lookup therefore uses the repository the PR merges into.
		BitbucketServerRepositoryIdentifier repositoryIdentifier = new BitbucketServerRepositoryIdentifier(
				repository.getProjectKey(), repository.getSlug());
		return Optional.of(new SlashCommandTrigger(repositoryIdentifier, repository, pullRequest, comment, actor));
	}

	/** Returns the PR author's user name, or {@code null} when it cannot be extracted from the pull request. */
	private static @Nullable String extractPullRequestAuthorName(BitbucketServerPullRequest pullRequest) {
		if (pullRequest.author() == null || pullRequest.author().user() == null) {
			return null;
		}
		return pullRequest.author().user().name();
	}

	/** Returns the target repository of the pull request, or {@code null} when the target branch data is missing. */
	private static BitbucketInstallationRepositories.@Nullable InstallationRepository extractTargetRepository(BitbucketServerPullRequest pullRequest) {
		if (pullRequest.targetBranch() == null) {
			return null;
		}
		return pullRequest.targetBranch().repository();
	}

	/**
	 * Logs comments that mention {@code /melnevo} but are not a recognized slash command as ignored, so operators can
	 * diagnose why a comment did not trigger a review.
	 */
	private static void logIgnoredMelnevoMention(EventComment comment, BitbucketServerPullRequest pullRequest) {
		// Only a comment that mentions /melnevo is logged here. Any other comment that fails to
		// parse is dropped without a log, so ordinary PR discussion does not flood the debug log.
		if (comment.text != null && StringUtils.containsIgnoreCase(comment.text, "/melnevo")) {
			LOGGER.debug("Ignoring comment {} on PR {}!{}: mentions /melnevo but is not a recognized slash "
							+ "command. The command must be the first text in the comment and a supported command "
							+ "(e.g. \"/melnevo review\"). Comment starts with: \"{}\"", comment.id,
					pathOrPlaceholder(pullRequest), pullRequest.id(),
					StringUtils.getFirstLine(comment.text.strip()));
		}
	}

	/** Returns the repository path of the pull request, or a placeholder when it is unknown. */
	private static String pathOrPlaceholder(BitbucketServerPullRequest pullRequest) {
		BitbucketInstallationRepositories.InstallationRepository repository = extractTargetRepository(pullRequest);
		if (repository == null) {
			return "?";
		}
		return new BitbucketServerRepositoryIdentifier(repository.getProjectKey(),
				repository.getSlug()).asRepositoryPath();
	}

	/**
	 * Schedules an AI Review run for a validated slash-command trigger.
	 *
	 * @throws StorageException when reading the project definitions fails.
	 */
	private void scheduleAiReviewTrigger(SlashCommandTrigger trigger) throws StorageException {
		List<String> repositoryLookupKeys = collectRepositoryLookupKeys(trigger);
		AiReviewJobRun.CcpTriggerContext triggerContext = buildTriggerContext(trigger);
		Optional<IAiReviewConnector> match = AiReviewProjectLookup.findFirstAiReviewProject(indexLayer,
				globalStorageSystem, trigger.repositoryIdentifier().asRepositoryPath(), repositoryLookupKeys,
				"bitbucket-server");

		if (match.isEmpty()) {
			// No project with agentic code review matches. If the repository is still connected to a Melnevo
			// project, the author gets a best-effort hint that the feature is not available.
			postFeatureDisabledCommentIfApplicable(trigger, repositoryLookupKeys, triggerContext);
			return;
		}

		// The inline check runs only after a matching project is found, because it needs that
		// project's connector to query Bitbucket. Ignored events on unmatched repositories
		// therefore cost no remote call.
		if (isInlineComment(match.get(), trigger)) {
			// A slash command left as an inline code comment does not fire a review.
			return;
		}

		AiReviewCcpCommentSchedulingHelper.scheduleReview(indexLayer, ccpAiReviewService, match.get(), triggerContext,
				trigger.pullRequest().id());
	}

	/** Builds the CCP trigger context for a new on-demand run triggered by a comment. */
	private static AiReviewJobRun.CcpTriggerContext buildTriggerContext(SlashCommandTrigger trigger) {
		// The slug is preferred for the trigger context, while the author check above compares by
		// name. The name stands in only when the payload has no slug. The name is known to be
		// non-null here because validation already rejected actors without one.
		String commentAuthorUsername = java.util.Objects.requireNonNullElse(trigger.actor().slug, trigger.actor().name);
		return AiReviewJobRun.CcpTriggerContext.forNewTrigger(trigger.comment().id, null, commentAuthorUsername);
	}

	/** Checks whether the comment is an inline code comment of the pull request. */
	private static boolean isInlineComment(IAiReviewConnector connector, SlashCommandTrigger trigger) {
		// This cast holds only as long as the lookup, keyed on "bitbucket-server", returns
		// Bitbucket Server connectors. A connector of any other type throws ClassCastException,
		// and the caller catches that as a RuntimeException and logs it as a failed scheduling.
		BitbucketServerAiReviewConnector bitbucketConnector = (BitbucketServerAiReviewConnector) connector;
		try {
			boolean isInline = bitbucketConnector.isInlineComment(trigger.pullRequest().id(),
					trigger.comment().id);
			if (isInline) {
				LOGGER.debug("Ignoring /melnevo slash command on PR {}!{}: comment {} is an inline comment.",
						trigger.repositoryIdentifier().asRepositoryPath(), trigger.pullRequest().id(),
						trigger.comment().id);
			}
			return isInline;
		} catch (ServiceCallException e) {
			// On lookup failure: treat the comment as top-level so the review proceeds.
			LOGGER.warn("Could not determine whether comment {} on PR {}!{} is an inline comment; treating "
							+ "it as top-level. {}", trigger.comment().id,
					trigger.repositoryIdentifier().asRepositoryPath(), trigger.pullRequest().id(), e.getMessage());
			// Failing open means a flaky inline-comment lookup can start a review from an inline
			// comment. The other choice would silently drop a command that should have fired a
			// review.
			return false;
		}
	}

	/** Collects the repository lookup key used to find matching Melnevo projects. */
	private static List<String> collectRepositoryLookupKeys(SlashCommandTrigger trigger) {
		// Uses the HTTP clone URL when known, since projects may store the full git URL rather than the
		// repository path; falls back to the repository path otherwise.
		return List.of(trigger.repository().getHttpCloneUrl()
				.orElseGet(() -> trigger.repositoryIdentifier().asRepositoryPath()));
	}

	/**
	 * Posts a hint comment explaining that agentic review is unavailable for this repository. Only fires when a Melnevo
	 * project is connected to the repository and the triggering comment is not an inline comment.
	 */
	private void postFeatureDisabledCommentIfApplicable(SlashCommandTrigger trigger, List<String> repositoryLookupKeys,
														 AiReviewJobRun.CcpTriggerContext triggerContext)
			throws StorageException {
		String repositoryPath = trigger.repositoryIdentifier().asRepositoryPath();
		Optional<IAiReviewConnector> connectedProject = AiReviewProjectLookup.findFirstProjectForRepo(indexLayer,
				globalStorageSystem, repositoryPath, repositoryLookupKeys, "bitbucket-server");
		// This lookup does not require the agentic-review opt-in, unlike the one in
		// scheduleAiReviewTrigger. That difference is what separates "connected but disabled" from
		// "unknown repository".
		if (connectedProject.isEmpty()) {
			// No Melnevo project knows this repo — stay silent to avoid spamming PRs in unrelated repositories.
			LOGGER.debug("Ignoring /melnevo review on PR {}!{}: repository is not connected to any Melnevo project.",
					repositoryPath, trigger.pullRequest().id());
			return;
		}
		// The inline check is repeated here so that an inline command gets neither a review nor a
		// hint comment.
		if (isInlineComment(connectedProject.get(), trigger)) {
			return;
		}
		LOGGER.info("Posting feature-disabled hint on PR {}!{}: repository is connected to Melnevo but no "
				+ "project has the agentic-review opt-in enabled.", repositoryPath, trigger.pullRequest().id());
		// Failing to post the hint is logged and swallowed. The webhook outcome never depends on
		// this best-effort comment.
		try {
			connectedProject.get()
					.createCommentAwarePoster(triggerContext, trigger.pullRequest().id())
					.postOneShotComment(IAiReviewCommentAwarePoster.EOneShotComment.FEATURE_DISABLED);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to post feature-disabled hint on PR {}!{}: {}", repositoryPath,
					trigger.pullRequest().id(), e.getMessage());
		}
	}

	/**
	 * Everything a comment event must provide to schedule an on-demand AI Review run, bundled so the scheduling steps can
	 * take a single validated value instead of repeating the same five parameters.
	 */
	private record SlashCommandTrigger(BitbucketServerRepositoryIdentifier repositoryIdentifier,
									   BitbucketInstallationRepositories.InstallationRepository repository,
									   BitbucketServerPullRequest pullRequest, EventComment comment,
									   CommentEventActor actor) {
	}

	/** Deserializes the incoming JSON payload into a {@link BitbucketCommentEvent}. */
	private static BitbucketCommentEvent deserializeCommentEvent(@Language("JSON") String content) throws BadRequestException {
		try {
			// A payload of JSON null is rejected here as well, so callers always get a non-null
			// event object. Its fields may still be null.
			return JsonUtils.deserializeFromJsonWithNullCheck(content, BitbucketCommentEvent.class);
		} catch (SolmeRioException e) {
			// A malformed payload is the one failure that propagates, because the sender's request
			// itself is invalid.
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
	}

	/** Wrapper object for the payload of the Bitbucket Server pull-request comment webhook event. */
	private static class BitbucketCommentEvent {
		@JsonProperty
		private @Nullable BitbucketServerPullRequest pullRequest;

		@JsonProperty
		private @Nullable CommentEventActor actor;

		@JsonProperty
		private @Nullable EventComment comment;

		@JsonProperty
		private @Nullable Long commentParentId;
	}

	/** Minimal comment info from the webhook payload. */
	private static class EventComment {
		@JsonProperty
		private long id;

		@JsonProperty
		private @Nullable String text;
	}

	/** Actor information from the comment event. */
	private static class CommentEventActor {
		@JsonProperty
		private @Nullable String name;

		@JsonProperty
		private @Nullable String slug;
	}
}
