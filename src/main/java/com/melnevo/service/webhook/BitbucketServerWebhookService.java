/*
 * Receives Bitbucket Server webhook POSTs, checks the event key and request id headers, and routes
 * each supported event to a handler. Push and pull request handlers parse the JSON payload, record
 * the event through updateWebhookIndices, then schedule merge request update triggers and affected
 * repository triggers; pull request events may also post an "In Progress" code insight report and
 * update the webhook payload index. Payloads that fail to parse are stored in the unmapped webhook
 * event index before the request is rejected with 400. The legacy entry point reuses the same path
 * under a random request id and stores a listener that updateWebhookIndices tells the repository
 * of each recorded event.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.merge_request.webhook_health.WebhookEvent;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerChangeSynchronizer;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCodeInsightReportInProgressReporter;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/** Handles incoming web hooks for Bitbucket. */
@Path("api/bitbucket-server/web-hook")
public class BitbucketServerWebhookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Header whose value selects the handler in processBitbucketServerWebHooks and the event type
	 * in getWebhookEventType.
	 */
	public static final String BITBUCKET_EVENT_HEADER_NAME = "X-Event-Key";
	/**
	 * Header whose value is used as the event's uuid when it is recorded in the webhook indices
	 * and in the unmapped event index.
	 */
	public static final String BITBUCKET_UUID_HEADER_NAME = "X-Request-Id";
	/**
	 * Used only to build the AI review comment handler for pr:comment:added events.
	 */
	@Inject
	private MergeRequestAiReviewService ccpAiReviewService;

	/** Told the repository of each recorded event of a request to the legacy end-point, else null. */
	private @Nullable Consumer<BitbucketServerRepositoryIdentifier> legacyEventListener;

	public BitbucketServerWebhookService() {
		// The base class receives the Bitbucket Server change synchronizer type through this
		// constructor.
		super(BitbucketServerChangeSynchronizer.class);
	}

	/**
	 * This method receives a Bitbucket on-premise server web hook request, checks the incoming
	 * event-key header and dispatches the request to the correct event handler based on
	 * the event type. The following events are currently supported:
	 * <ul>
	 *   <li>repo:refs_changed</li>
	 *   <li>pr:opened</li>
	 *   <li>pr:modified</li>
	 *   <li>pr:merged</li>
	 *   <li>pr:from_ref_updated</li>
	 *   <li>pr:declined</li>
	 *   <li>pr:deleted</li>
	 *   <li>pr:comment:added</li>
	 * </ul>
	 * These events (except pr:comment:added) are stored in the webhook event index.
	 *
	 * @param event       The event key header. This value determines which event the Bitbucket on-premise server
	 *                    sent to Melnevo.
	 * @param requestBody The content sent with this web hook request.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the Bitbucket on-premise server.",
			   description = "Handles the incoming requests from the Bitbucket on-premise server and processes the " +
					   "request body depending on the event. The events which are handled by the service are " +
					   "'repo:refs_changed', 'pr:opened', 'pr:modified', 'pr:merged', 'pr:declined', " +
					   "'pr:deleted' and 'pr:comment:added'.", tags = {"Voting Connectors"})
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processBitbucketServerWebHooks(@HeaderParam(BITBUCKET_UUID_HEADER_NAME) String uuid,
												   @HeaderParam(BITBUCKET_EVENT_HEADER_NAME) String event,
												   @RequestBody byte[] requestBody) throws StorageException {
		// The payload is turned into a string once here, logged, and then handed as JSON text to
		// every handler.
		String queryContent = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from Bitbucket Server with event \"{}\" and payload: {}", event,
				queryContent);

		// The event header is checked before the request id, so a request missing both is rejected
		// for the event header.
		if (event == null) {
			throw new BadRequestException("Missing " + BITBUCKET_EVENT_HEADER_NAME + " header!");
		}

		if (uuid == null) {
			throw new BadRequestException("Missing " + BITBUCKET_UUID_HEADER_NAME + " header!");
		}

		// Each pull request event except pr:deleted shares one handler; deletion needs its own
		// path because it removes index entries instead of scheduling triggers.
		switch (event) {
			case "repo:refs_changed" -> handleRepoPushEvent(uuid, queryContent, event);
			case "pr:opened", "pr:modified", "pr:merged", "pr:from_ref_updated",
					"pr:declined" -> handlePullRequestEvent(uuid, event, queryContent);
			case "pr:deleted" -> handleDeletePullRequestEvent(uuid, queryContent, event);
			case "pr:comment:added" -> handlePullRequestCommentEvent(queryContent);
			// Unknown event keys are ignored without being recorded, and the request still gets a
			// 200 response.
			default -> {
			}
		}

		// Reached only when no handler threw; parse failures throw BadRequestException, which
		// JAX-RS turns into a 400 response.
		return Response.ok().build();
	}

	/**
	 * Handles a web hook request that reached the legacy end-point, which is called without a request id: as
	 * {@link #processBitbucketServerWebHooks}, under a generated request id. The listener is told the repository of
	 * each recorded event.
	 */
	public Response processWebHooks(String event, byte[] requestBody,
			Consumer<BitbucketServerRepositoryIdentifier> legacyEventListener) throws StorageException {
		// Stored in the field so that the overridden updateWebhookIndices can pass each recorded
		// repository to this listener while the request is processed.
		this.legacyEventListener = legacyEventListener;
		// A random UUID stands in for the missing X-Request-Id header, so every legacy request is
		// recorded under a new, unique id.
		return processBitbucketServerWebHooks(UUID.randomUUID().toString(), event, requestBody);
	}

	/**
	 * The repository is passed to the legacy listener only after the base class has recorded the
	 * event, so the listener is not told about an event whose recording threw.
	 */
	@Override
	protected void updateWebhookIndices(String uuid, String event, PlatformRepositoryIdentifier repositoryIdentifier,
			@Language("JSON") String payload) throws StorageException {
		super.updateWebhookIndices(uuid, event, repositoryIdentifier, payload);
		if (legacyEventListener != null) {
			// The cast holds because every handler here calls this method with a
			// BitbucketServerRepositoryIdentifier.
			legacyEventListener.accept((BitbucketServerRepositoryIdentifier) repositoryIdentifier);
		}
	}

	private void handlePullRequestEvent(String uuid, String event, @Language("JSON") String payload)
			throws BadRequestException, StorageException {
		// A parse failure is recorded in the unmapped index and then thrown as a 400, so nothing
		// below runs for that payload.
		BitbucketPullRequestEvent pullRequestPayload = parsePullRequestPayload(uuid, payload, event);
		String actorName = null;
		// The actor is optional in the payload; when absent, triggers are scheduled with a null
		// actor name.
		if (pullRequestPayload.actor != null) {
			actorName = pullRequestPayload.actor.name;
		}
		// The target repository, not the source, identifies the pull request, so cross-repository
		// pull requests from forks are indexed under the repository they merge into.
		BitbucketInstallationRepositories.InstallationRepository targetRepository = pullRequestPayload.pullRequest.targetBranch().repository();
		BitbucketServerRepositoryIdentifier repositoryIdentifier = new BitbucketServerRepositoryIdentifier(targetRepository.getProjectKey(), targetRepository.getSlug());

		// The event is recorded before any trigger is scheduled, so it stays in the webhook index
		// even if a later step throws.
		updateWebhookIndices(uuid, event, repositoryIdentifier, payload);

		Optional<String> cloneUrl = pullRequestPayload.pullRequest.targetBranch().repository().getHttpCloneUrl();

		handleCrossRepositoryMergeRequest(event, pullRequestPayload.pullRequest, repositoryIdentifier, cloneUrl);

		// The "In Progress" report is posted only when new commits may need analysis: on opening
		// and when the source ref moves, not on modify, merge or decline.
		if (event.equalsIgnoreCase("pr:from_ref_updated") || event.equalsIgnoreCase("pr:opened")) {
			// The clone URL only appears in the error log if the reporter cannot be created, so a
			// null is acceptable here.
			postAnalysisInProgressReport(cloneUrl.orElse(null), pullRequestPayload.pullRequest, repositoryIdentifier);
		}
		addPullRequestToWebhookPayloadIndex(repositoryIdentifier.asRepositoryPath(), pullRequestPayload.pullRequest);
		// Without an HTTP clone URL the repository path is used in its place; the concrete pull
		// request id limits the triggers to this one pull request.
		scheduleMergeRequestUpdateTriggers(cloneUrl.orElse(repositoryIdentifier.asRepositoryPath()), repositoryIdentifier.asRepositoryPath(),
				pullRequestPayload.pullRequest.id(), BitbucketServerMergeRequestUpdateTrigger.class, actorName);
	}

	private void handleCrossRepositoryMergeRequest(String event, BitbucketServerPullRequest pullRequest,
												   BitbucketServerRepositoryIdentifier repositoryIdentifier,
												   Optional<String> cloneUrl) {
		// The handler decides from the pull request itself whether its source branch lives in
		// another repository.
		BitbucketServerCrossRepositoryMergeRequestHandler handler = new BitbucketServerCrossRepositoryMergeRequestHandler();
		if (!handler.isCrossRepositoryMergeRequest(pullRequest)) {
			return;
		}

		// Only opening and source ref updates change which source branch the pull request follows,
		// so other events leave the cross-repository index alone.
		if (event.equalsIgnoreCase("pr:opened") || event.equalsIgnoreCase("pr:from_ref_updated")) {
			CrossRepositoryMergeRequestSourceBranch sourceBranch = handler.getSourceBranch(pullRequest);
			updateCrossRepositorySourceBranchIndex(repositoryIdentifier.asRepositoryPath(), sourceBranch);
			try {
				// Scheduling the triggers affected by the repository lets the fork's source branch
				// be picked up by analysis.
				RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(
						cloneUrl.orElse(repositoryIdentifier.asRepositoryPath()),
						getIndexLayer(),
						SchedulingReason.forWebhook("pull_request", true)
				);
			} catch (StorageException e) {
				// A storage failure here is logged and swallowed so that recording, reporting and
				// merge request triggers for the same event still run.
				LOGGER.atError().withThrowable(e)
						.log("Failed to schedule affected triggers for cross-repository PR {} in repository '{}'.",
								pullRequest.id(), repositoryIdentifier.asRepositoryPath());
			}
		}
	}

	private void postAnalysisInProgressReport(@Nullable String cloneUrl, BitbucketServerPullRequest pullRequest,
											  BitbucketServerRepositoryIdentifier repositoryIdentifier)
			throws StorageException {
		// A null reporter means it could not be created; that failure was already logged, and the
		// report is skipped.
		BitbucketServerCodeInsightReportInProgressReporter inProgressReporter = createInProgressReporter(cloneUrl, repositoryIdentifier);
		if (inProgressReporter != null) {
			postAnalysisInProgress(inProgressReporter, pullRequest, repositoryIdentifier);
		}
	}

	private @Nullable BitbucketServerCodeInsightReportInProgressReporter createInProgressReporter(@Nullable String cloneUrl,
																								  BitbucketServerRepositoryIdentifier repositoryIdentifier)
			throws StorageException {
		try {
			// The clone URL is not passed to the reporter; it is only included in the log message
			// if construction fails.
			return new BitbucketServerCodeInsightReportInProgressReporter(getIndexLayer(), repositoryIdentifier);
		} catch (ProjectConfigurationException | ServiceCallException e) {
			// Configuration and service call failures are logged, not thrown, so a pull request
			// event still schedules its analysis without the pending report.
			LOGGER.atError().withThrowable(e).log(
					"Failed to create \"In Progress\" reporter for repository {} with clone URL '{}'. " +
							"Pull requests will not have a pending report signalling that Melnevo analysis is in progress. " +
							"Concluded reports will still be sent later regardless of this error.",
					repositoryIdentifier, cloneUrl);
			return null;
		}
	}

	private static void postAnalysisInProgress(BitbucketServerCodeInsightReportInProgressReporter reporter,
											   BitbucketServerPullRequest pullRequest,
											   PlatformRepositoryIdentifier repositoryIdentifier) {
		try {
			// The report is bound to the newest commit of the source branch, so it is attached to
			// the revision that analysis will run on.
			String headRevision = pullRequest.sourceBranch().latestCommit();
			if (headRevision == null) {
				LOGGER.warn("No head revision provided for pull request {} of repository '{}'. " +
								"\"In Progress\" report will not be posted.", pullRequest.id(),
						repositoryIdentifier.asRepositoryPath());
				// Without a head revision there is no commit to attach the report to, so the
				// method returns without posting.
				return;
			}
			MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), pullRequest.id());
			// The last argument is passed as null here.
			reporter.reportAnalysisInProgress(headRevision, mergeRequestIdentifier,
					getSourceBranchName(pullRequest), null);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			// Every failure of the report call is logged and swallowed, so the caller never sees
			// an error from posting the report.
			LOGGER.atError().withThrowable(e).log("Failed to post \"In Progress\" report to pull request {} of " +
					"repository '{}': {}", pullRequest.id(), repositoryIdentifier.asRepositoryPath(), e.getMessage());
		}
	}

	/**
	 * Returns the source branch name to report with. For cross-repository merge requests,
	 * this is the local branch name of the source branch.
	 */
	private static String getSourceBranchName(BitbucketServerPullRequest pullRequest) {
		BitbucketServerCrossRepositoryMergeRequestHandler handler = new BitbucketServerCrossRepositoryMergeRequestHandler();
		if (handler.isCrossRepositoryMergeRequest(pullRequest)) {
			// For a cross-repository pull request the local branch name is returned; otherwise the
			// display id of the source branch is used, e.g. a branch named feature/x.
			return handler.getSourceBranch(pullRequest).localBranchName();
		}
		return pullRequest.sourceBranch().displayId();
	}

	private void handleDeletePullRequestEvent(String uuid, @Language("JSON") String payload, String event)
			throws BadRequestException, StorageException {
		BitbucketPullRequestEvent pullRequestPayload = parsePullRequestPayload(uuid, payload, event);
		// Like the other pull request events, the deleted pull request is keyed by its target
		// repository.
		BitbucketServerRepositoryIdentifier repositoryIdentifier = new BitbucketServerRepositoryIdentifier(pullRequestPayload.pullRequest.targetBranch().repository().getProjectKey(),
				pullRequestPayload.pullRequest.targetBranch().repository().getSlug());

		// The deletion is recorded first, so it stays in the webhook index even if removing index
		// entries fails.
		updateWebhookIndices(uuid, event, repositoryIdentifier, payload);

		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), pullRequestPayload.pullRequest.id());
		// Removes the merge request entries for this pull request id so that deleted pull requests
		// no longer show up.
		deleteMergeRequestsFromIndex(identifier);

		// The pull request's version is stored with the deletion mark, so the payload index knows
		// at which version the pull request was deleted.
		markPullRequestAsDeletedInWebhookPayloadIndex(repositoryIdentifier.asRepositoryPath(),
				identifier,
				pullRequestPayload.pullRequest.version()
		);
	}

	private void handlePullRequestCommentEvent(@Language("JSON") String payload) throws BadRequestException {
		// A new comment handler is built for each event and parses the payload itself; this path
		// records nothing in the webhook indices and takes no request id.
		new BitbucketServerAiReviewCommentHandler(getIndexLayer(), getGlobalStorageSystem(), ccpAiReviewService).handleCommentEvent(payload);
	}

	private BitbucketPullRequestEvent parsePullRequestPayload(String uuid, @Language("JSON") String payload,
															  String event) throws StorageException {
		try {
			// Both pull request handlers parse through this method, so both share the same failure
			// recording.
			return JsonUtils.deserializeFromJson(payload, BitbucketPullRequestEvent.class);
		} catch (SolmeRioException e) {
			// The failed payload is recorded before throwing, so invalid payloads remain visible
			// in the unmapped event index.
			handleParsingError(uuid, payload, event, e.getMessage());
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
	}

	private void handleParsingError(String uuid, @Language("JSON") String payload, String event, String errorMessage)
			throws StorageException {
		// The event type comes from getWebhookEventType, and the time of receipt is taken in epoch
		// milliseconds, because no parsed data is available.
		WebhookEvent failedWebhookEvent = new WebhookEvent(uuid, event, getWebhookEventType(event),
				Instant.now().toEpochMilli(), null, payload, "Invalid payload: " + errorMessage);
		updateUnmappedWebhookEventIndex(failedWebhookEvent);
	}

	/**
	 * Schedules merge request update triggers for each pushed ref and afterwards
	 * the repository triggers affected by the push.
	 */
	private void handleRepoPushEvent(String uuid, @Language("JSON") String payload, String event)
			throws BadRequestException, StorageException {
		// Push payloads are parsed inline because they map to a different holder class, but
		// failures are recorded and rejected in the same way as pull request payloads.
		BitbucketPushEvent pushPayload;
		try {
			pushPayload = JsonUtils.deserializeFromJson(payload, BitbucketPushEvent.class);
		} catch (SolmeRioException e) {
			handleParsingError(uuid, payload, event, e.getMessage());
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// A push names its repository at the top level, unlike pull request events, where it is
		// taken from the target branch.
		BitbucketServerRepositoryIdentifier repositoryIdentifier = new BitbucketServerRepositoryIdentifier(pushPayload.repository.getProjectKey(),
				pushPayload.repository.getSlug());

		// The push is recorded before any scheduling, so it stays in the webhook index even if
		// scheduling throws.
		updateWebhookIndices(uuid, event, repositoryIdentifier, payload);

		String actorName = null;
		// With no actor in the payload, every trigger is scheduled with a null actor name.
		if (pushPayload.actor != null) {
			actorName = pushPayload.actor.name;
		}

		Optional<String> cloneUrl = pushPayload.repository.getHttpCloneUrl();

		// One scheduling call per changed ref: a push that updates two branches schedules twice,
		// once with each ref id as the extra job parameter.
		for (PushChangeDetails change : pushPayload.changes) {
			scheduleMergeRequestUpdateTriggersForAllPullRequests(cloneUrl.orElse(repositoryIdentifier.asRepositoryPath()),
					repositoryIdentifier, change.refId, actorName);
		}
		// Unlike the cross-repository case, a storage failure here propagates to the caller.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(cloneUrl.orElse(repositoryIdentifier.asRepositoryPath()),
				getIndexLayer(), SchedulingReason.forWebhook("push"));
	}

	private void scheduleMergeRequestUpdateTriggersForAllPullRequests(@Nullable String repositoryHttpUrl,
																	  BitbucketServerRepositoryIdentifier repositoryIdentifier,
																	  String extraJobParameter, @Nullable String webhookActor) throws StorageException {
		// Long.MIN_VALUE is passed where handlePullRequestEvent passes a concrete pull request id,
		// and the pushed ref id goes in as the extra job parameter; a null URL falls back to the
		// repository path.
		scheduleMergeRequestUpdateTriggers(Objects.requireNonNullElseGet(repositoryHttpUrl,
						repositoryIdentifier::asRepositoryPath), repositoryIdentifier.asRepositoryPath(), Long.MIN_VALUE,
				extraJobParameter, BitbucketServerMergeRequestUpdateTrigger.class, webhookActor);
	}

	@Override
	protected ERepositoryConnector getRepositoryConnectorType() {
		// Tells the base class that this service handles Bitbucket Server repositories.
		return ERepositoryConnector.BITBUCKET_SERVER;
	}

	@Override
	protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
		ECcpWebhookEventType type;
		// pr:comment:added is not listed, so it maps to UNSUPPORTED_EVENT like any unknown key.
		switch (webhookName) {
			case "repo:refs_changed" -> type = ECcpWebhookEventType.PUSH_EVENT;
			case "pr:opened", "pr:modified", "pr:merged", "pr:from_ref_updated", "pr:declined",
					"pr:deleted" -> type = ECcpWebhookEventType.MERGE_REQUEST_EVENT;
			default -> type = ECcpWebhookEventType.UNSUPPORTED_EVENT;
		}
		return type;
	}

	private void addPullRequestToWebhookPayloadIndex(String repositoryPath, BitbucketServerPullRequest pullRequest)
			throws StorageException {
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryPath, pullRequest.id());

		// The pull request is stored in every project's payload index that contains this
		// repository; the pull request id and repository path fill the two placeholders of the
		// failure message.
		runForEachProjectWebhookPayloadIndex(
				repositoryPath,
				identifier.id(),
				index -> index.storePullRequest(identifier, pullRequest),
				"Failed to store pull request '{}' for repository '{}'"
		);
	}

	private void markPullRequestAsDeletedInWebhookPayloadIndex(String repositoryPath, MergeRequestIdentifier identifier,
															   int deletedAtVersion) throws StorageException {
		// Uses the same per-project loop and failure handling as storing a pull request, so a
		// project whose index fails is logged and skipped.
		runForEachProjectWebhookPayloadIndex(repositoryPath, identifier.id(),
				index -> index.markPullRequestAsDeleted(identifier, deletedAtVersion),
				"Failed to mark pull request '{}' as deleted in webhook payload index for repository '{}'"
		);
	}

	private void runForEachProjectWebhookPayloadIndex(String repositoryPath, long pullRequestId,
													  ConsumerWithException<BitbucketServerWebhookPayloadIndex,
															  StorageException> indexOperation,
													  String failureMessageFormat) throws StorageException {
		// With the feature toggle off, the payload index is neither written nor opened, and both
		// callers become no-ops.
		if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
			return;
		}

		// The operation runs once for each project that has this repository; the first lambda
		// argument is not used.
		runForEachProjectWithRepository(repositoryPath, (ignored, projectStorageSystem) -> {
			try {
				BitbucketServerWebhookPayloadIndex index =
						projectStorageSystem.openProjectIndex(BitbucketServerWebhookPayloadIndex.class, null);
				indexOperation.accept(index);
			} catch (StorageException e) {
				LOGGER.atError().withThrowable(e).log(failureMessageFormat, pullRequestId, repositoryPath);
			}
		}, null);
	}

	/** Data holder for Bitbucket push event payload. */
	private static class BitbucketPushEvent {
		/** event repository details. */
		@JsonProperty
		private BitbucketInstallationRepositories.InstallationRepository repository;
		/** pushed change details. */
		@JsonProperty
		private PushChangeDetails[] changes;
		/** event actor details. */
		@JsonProperty
		private BitBucketActor actor;
	}

	/** Data holder for Bitbucket push event change payload. */
	private static class PushChangeDetails {
		/** Pushed ref ID. */
		@JsonProperty
		private String refId;
	}

	/** Data holder for Bitbucket pull request event payload. */
	private static class BitbucketPullRequestEvent {
		/** Event pull request details. */
		@JsonProperty
		private BitbucketServerPullRequest pullRequest;
		/** Event actor details. */
		@JsonProperty
		private BitBucketActor actor;
	}

	/** Data holder for Bitbucket webhook event actor. */
	private static class BitBucketActor {

		/** actor name. */
		@JsonProperty
		private String name;
		/** actor email address. */
		@JsonProperty
		private String emailAddress;
		/** actor display Name. */
		@JsonProperty
		private String displayName;
		/** actor slug id. */
		@JsonProperty
		private String slug;
	}


}
