/*
 * Receives SCM-Manager webhook deliveries on a POST endpoint that needs no login, records each
 * delivery and schedules index updates. processScmManagerWebHook rejects requests without the
 * X-SCM-Event header, gives the delivery a random UUID, and passes on push events and pull request
 * created or updated events. Other events get 200 and are not processed. Both handlers go through
 * parseAndRecordWebhookEvent. On a parse error it records the failure under that UUID and answers
 * 400; otherwise it records the event and returns the typed payload. Pushes schedule triggers by
 * repository URL, and pull request events schedule merge request update triggers by URL,
 * repository path and numeric id.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.merge_request.webhook_health.WebhookEvent;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.scm_manager.ScmManagerChangeSynchronizer;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;

/**
 * A very simple web hook service that can be used to invoke SCM-Manager web hooks
 */
@Path("api/scm-manager/web-hook")
public class ScmManagerWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SCM_PUSH_EVENT = "SCM-Push-Event";
	private static final String SCM_PULL_REQUEST_CREATED_EVENT = "SCM-Pull-Request-Created-Event";
	private static final String SCM_PULL_REQUEST_UPDATED_EVENT = "SCM-Pull-Request-Updated-Event";

	public ScmManagerWebHookService() {
		super(ScmManagerChangeSynchronizer.class);
	}

	@POST
	@Operation(summary = "Handles the incoming requests from the SCM-Manager server.", description = "Handles the " +
			"incoming requests from the SCM-Manager server and processes the request body depending on the event. The" +
			" events which are handled by the service are 'SCM-Push-Event', 'SCM-Pull-Request-Created-Event' and " +
			"'SCM-Pull-Request-Updated-Event'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processScmManagerWebHook(@HeaderParam("X-SCM-Event") String event,
											 @RequestBody byte[] requestBody) throws StorageException {
		String queryContent = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from SCM-Manager with event \"{}\" and payload: {}", event,
				queryContent);

		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		// One UUID per delivery links the recorded event, successful or failed, to this request.
		String uuid = UUID.randomUUID().toString();

		// Created and updated pull request events share one handler. Any event without a case here
		// is answered with 200 but never parsed or recorded.
		switch (event) {
			case SCM_PUSH_EVENT -> handleCommitPush(uuid, event, queryContent);
			case SCM_PULL_REQUEST_CREATED_EVENT, SCM_PULL_REQUEST_UPDATED_EVENT ->
					handlePullRequestUpdate(uuid, event, queryContent);
		}

		return Response.ok().build();
	}


	private void handlePullRequestUpdate(String uuid, String event, @Language("JSON") String payload)
			throws StorageException {
		ScmPullRequestEvent pullRequestEventPayload =
				parseAndRecordWebhookEvent(uuid, event, payload, ScmPullRequestEvent.class);
		// The pull request id is parsed only here, after the event has already been recorded. For
		// example, '12' becomes 12, while a non-numeric id throws NumberFormatException at this
		// point.
		scheduleMergeRequestUpdateTriggers(pullRequestEventPayload.repositoryUrl,
				pullRequestEventPayload.getRepositoryIdentifier().asRepositoryPath(),
				pullRequestEventPayload.getPullRequestId(), ScmManagerMergeRequestUpdateTrigger.class, null);
	}

	private void handleCommitPush(String uuid, String event, @Language("JSON") String payload)
			throws BadRequestException, StorageException {
		ScmPushEvent pushPayload = parseAndRecordWebhookEvent(uuid, event, payload, ScmPushEvent.class);
		// Push events are matched by the full repository URL rather than by the repository
		// identifier that was recorded for the event.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(pushPayload.repositoryUrl, getIndexLayer(),
				SchedulingReason.forWebhook("push"));
	}

	private <PAYLOAD extends ScmWebhookEventBase> PAYLOAD parseAndRecordWebhookEvent(String uuid, String event,
																					 @Language("JSON") String payload
			, Class<PAYLOAD> payloadClass)
			throws StorageException {
		PAYLOAD eventPayload;
		try {
			// Any SolmeRioException from deserialization is stored as a failed event before the
			// 400 is thrown, so malformed deliveries stay visible in the unmapped-event index.
			eventPayload = JsonUtils.deserializeFromJson(payload, payloadClass);
		} catch (SolmeRioException e) {
			handleParsingError(uuid, event, payload, e.getMessage());
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// getRepositoryIdentifier is evaluated as an argument, so a repositoryId that cannot be
		// parsed fails before updateWebhookIndices is called and nothing is recorded for the
		// delivery.
		updateWebhookIndices(uuid, event, eventPayload.getRepositoryIdentifier(), payload);
		return eventPayload;
	}

	private void handleParsingError(String uuid, String event, @Language("JSON") String payload, String errorMessage) throws StorageException {
		// Built with the same UUID and event name, the event type, the current time in epoch
		// milliseconds, the raw payload and the error text, then stored in the unmapped-event
		// index.
		WebhookEvent failedWebhookEvent = new WebhookEvent(uuid, event, getWebhookEventType(event),
				Instant.now().toEpochMilli(), null, payload, "Invalid payload: " + errorMessage);
		updateUnmappedWebhookEventIndex(failedWebhookEvent);
	}

	@Override
	protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
		// Both pull request events map to MERGE_REQUEST_EVENT. The mapping is also used when a
		// parse failure is recorded.
		return switch (webhookName) {
			case SCM_PUSH_EVENT -> ECcpWebhookEventType.PUSH_EVENT;
			case SCM_PULL_REQUEST_CREATED_EVENT, SCM_PULL_REQUEST_UPDATED_EVENT -> ECcpWebhookEventType.MERGE_REQUEST_EVENT;
			default -> ECcpWebhookEventType.UNSUPPORTED_EVENT;
		};
	}


	/**
	 * Payload for the SCM-Push-Event
	 */
	private static class ScmPushEvent extends ScmWebhookEventBase {
		@JsonProperty
		private String branchName;
	}

	/**
	 * Payload for the SCM-Pull-Request-Created-Event and SCM-Pull-Request-Updated-Event
	 */
	private static class ScmPullRequestEvent extends ScmWebhookEventBase {

		@JsonProperty
		private String pullRequestId;

		/**
		 * The id is held as a string and converted on each call. Long.parseLong throws
		 * NumberFormatException for a missing or non-numeric value.
		 */
		private long getPullRequestId() {
			return Long.parseLong(pullRequestId);
		}
	}

	/**
	 * Fields shared by both payload types. The generic bound in parseAndRecordWebhookEvent relies
	 * on this base to reach the repository identifier of any payload.
	 */
	private static abstract class ScmWebhookEventBase {

		/**
		 * The repository identifier in the format of <code>&lt;provider>/&lt;namespace>/&lt;name></code>
		 */
		@JsonProperty
		private String repositoryId;

		/**
		 * The repository URL in the format <code>&lt;scm-base-url>/&lt;provider>/&lt;namespace>/&lt;name>(.git)</code>.
		 */
		@JsonProperty
		String repositoryUrl;

		PlatformRepositoryIdentifier getRepositoryIdentifier() {
			// Parses repositoryId into a platform identifier and supplies BadRequestException::new
			// as the exception factory for that parse.
			return PlatformRepositoryIdentifier.fromRepositoryPath(repositoryId, BadRequestException::new);
		}
	}
}
