/*
 * Receives Gitea webhook deliveries on a POST endpoint that needs no login, and turns them into
 * index updates. processWebhook decodes the body, rejects a request without the event header, and
 * passes push and pull_request events to their handlers. Any other event name matches no case and
 * still gets a 200 response. A push schedules work by the repository's full name. A pull request
 * event either removes the merge request from the index when it is closed, or schedules merge
 * request update triggers for it. The private records hold only the JSON fields these handlers
 * read.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.gitea.GiteaChangeSynchronizer;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * A very simple web hook service that can be used to invoke Gitea web hooks and trigger updates of
 * repositories.
 */
@Path("api/gitea/web-hook")
public class GiteaWebhookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the header that specifies the event of the web hook */
	public static final String GITEA_EVENT_HEADER_NAME = "X-Gitea-Event";

	/**
	 * Values of the X-Gitea-Event header that the service acts on. They are matched in both
	 * switches, and the push value also serves as the text of the scheduling reason.
	 */
	private static final String GITEA_PUSH_EVENT = "push";
	private static final String GITEA_PULL_REQUEST_EVENT = "pull_request";

	public GiteaWebhookService() {
		super(GiteaChangeSynchronizer.class);
	}

	@POST
	@Operation(summary = "Handles incoming requests from Gitea.", description = "Handles the incoming requests from Gitea "
			+ "and processes the request body depending on the event. The events which are handled by the service are " +
			"'push' and 'pull_request'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebhook(@HeaderParam(GITEA_EVENT_HEADER_NAME) String event,
								   @RequestBody byte[] requestBody) throws StorageException {
		// The body is decoded before the header check, so the debug line logs the payload even for
		// requests that are then rejected.
		String content = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from Gitea with event \"{}\" and payload: {}", event, content);
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Missing " + GITEA_EVENT_HEADER_NAME + " header!");
		}

		// There is no default branch, so events other than push and pull_request are accepted and
		// answered with 200 OK without further processing.
		switch (event) {
			case GITEA_PUSH_EVENT -> handlePushEvent(content);
			case GITEA_PULL_REQUEST_EVENT -> handlePullRequestEvent(content);
		}

		return Response.ok().build();
	}

	private void handlePushEvent(@Language("JSON") String content) throws StorageException, BadRequestException {
		GiteaPushEvent pushEvent;
		try {
			// Parse failures become 400 Bad Request with the parser message attached, instead of
			// surfacing as a server error.
			pushEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GiteaPushEvent.class);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// Only the repository full name from the payload is used. It is passed with the index
		// layer and a webhook scheduling reason labelled with the push event name.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(pushEvent.repository().fullName(), getIndexLayer(),
				SchedulingReason.forWebhook(GITEA_PUSH_EVENT));
	}

	private void handlePullRequestEvent(@Language("JSON") String content)
			throws StorageException, BadRequestException {
		GiteaPullRequestEvent pullRequestEvent;
		try {
			pullRequestEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GiteaPullRequestEvent.class);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// When the payload reports a changed body under changes.body, the handler returns without
		// deleting or scheduling anything. Both levels are nullable, so each is checked before the
		// next is read.
		if (pullRequestEvent.changes() != null && pullRequestEvent.changes().bodyDiff() != null) {
			return;
		}

		// A 'closed' action deletes the merge request, keyed by repository full name and pull
		// request number, from the index. Every other action, such as opened or synchronized,
		// schedules Gitea merge request update triggers for the same number.
		if (pullRequestEvent.action().equals("closed")) {
			deleteMergeRequestsFromIndex(new MergeRequestIdentifier(pullRequestEvent.repository().fullName(),
					pullRequestEvent.pullRequest().number()));
		} else {
			scheduleMergeRequestUpdateTriggers(pullRequestEvent.repository().fullName(),
					pullRequestEvent.pullRequest().number(), GiteaMergeRequestUpdateTrigger.class);
		}
	}

	@Override
	protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
		// Translates the event header values into webhook event types. Any name not handled by
		// processWebhook maps to UNSUPPORTED_EVENT.
		return switch (webhookName) {
			case GITEA_PUSH_EVENT -> ECcpWebhookEventType.PUSH_EVENT;
			case GITEA_PULL_REQUEST_EVENT -> ECcpWebhookEventType.MERGE_REQUEST_EVENT;
			default -> ECcpWebhookEventType.UNSUPPORTED_EVENT;
		};
	}

	/** Payload for the push event. */
	private record GiteaPushEvent(@JsonProperty GiteaRepository repository) {
	}

	/** Payload for the pull request event. */
	private record GiteaPullRequestEvent(@JsonProperty String action, @JsonProperty @Nullable GiteaPullRequestChanges changes,
										 @JsonProperty("pull_request") GiteaPullRequest pullRequest,
										 @JsonProperty GiteaRepository repository) {
	}

	/** Payload for the pull request (for updated pull requests) event. */
	private record GiteaPullRequestChanges(@JsonProperty("body") @Nullable GiteaPullRequestChangesDiff bodyDiff) {
	}

	/** Payload for the pull request (for updated pull requests) event. */
	private record GiteaPullRequestChangesDiff(@JsonProperty String from) {
	}

}
