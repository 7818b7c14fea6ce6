/*
 * Receives Azure DevOps service-hook POSTs without login and turns them into index work. A push
 * schedules the triggers affected in its repository. A pull request created or updated event
 * either removes an abandoned pull request from the index or schedules its merge request update
 * triggers. The JSON eventType string selects the branch; any other type is accepted and ignored.
 * Repositories are keyed as project name, a slash, and repository name.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitChangeSynchronizer;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Resource to listen to webhook requests sent by Azure Dev Ops.
 */
@Path("api/azure-devops-git/web-hook")
public class AzureDevOpsWebHookService
        extends GitManagementPlatformWebhookServiceBase {

    /* Log4j2 logger for this class */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Matches message text that contains "updated pull request" with at least one character before
     * and after it; DOTALL lets that text span lines. "A user updated pull request 12 (title)"
     * matches, while text that starts with "updated pull request" does not.
     */
    private static final Pattern PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX =
            Pattern.compile("^.+updated\\spull\\srequest.+", Pattern.DOTALL);
    private static final String AZURE_DEVOPS_PUSH_EVENT = "git.push";
    private static final String AZURE_DEVOPS_PULL_REQUEST_CREATED_EVENT = "git.pullrequest.created";
    private static final String AZURE_DEVOPS_PULL_REQUEST_UPDATED_EVENT = "git.pullrequest.updated";

    public AzureDevOpsWebHookService() {
        super(AzureDevOpsGitChangeSynchronizer.class);
    }

    /**
     * Handles the incoming webhook request and processes the {@link WebHookPayload} depending on its event type.
     */
    @POST
    @Operation(summary = "Handles the incoming requests from Azure DevOps Services and Server.",
            description = "Handles the incoming requests from the Bitbucket on-premise server and processes the "
                    + "request body depending on the event. The events which are handled by the service are "
                    + "'git.push', 'git.pullrequest.created' and 'git.pullrequest.updated'.",
            tags = "Voting Connectors")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresNoLogin
    public Response processAzureDevOpsWebHooks(@RequestBody WebHookPayload payload) {
        // The payload is serialized back to JSON only when debug logging is on, so that work is
        // skipped for every other request.
        if (LOGGER.isDebugEnabled()) {
            String serializedPayload = JsonUtils.serializeToJSON(payload);
            LOGGER.debug("Received a web hook request from Azure Dev Ops with event \"{}\" and payload: {}",
                    payload.eventType, serializedPayload);
        }

        try {
            switch (payload.eventType) {
                case AZURE_DEVOPS_PUSH_EVENT:
                    handlePushEvent(payload);
                    break;
                case AZURE_DEVOPS_PULL_REQUEST_CREATED_EVENT:
                case AZURE_DEVOPS_PULL_REQUEST_UPDATED_EVENT:
                    handlePullRequestEvent(payload);
                    break;
                default:
                    break;
            }
        } catch (StorageException e) {
            // A storage failure while scheduling or deleting reaches the caller as a 400 carrying
            // the storage message.
            throw new BadRequestException(e.getMessage(), e);
        } catch (NotFoundException e) {
            // A NotFoundException raised while handling answers 204 rather than an error status.
            return Response.noContent().build();
        }

        // Reached both for handled events and for unknown event types, which the default branch
        // ignores.
        return Response.ok().build();
    }

    private void handlePushEvent(WebHookPayload payload) throws StorageException {
        // Builds the repository key: project "Shop" and repository "api" give "Shop/api", which is
        // used to find and schedule the affected triggers with a push webhook reason.
        String repositoryFullName = payload.resource.repository.getProjectName()
                + "/" + payload.resource.repository.getName();
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryFullName, serviceInfo.getIndexLayer(),
                SchedulingReason.forWebhook("push"));
    }

    private void handlePullRequestEvent(WebHookPayload content)
            throws StorageException {
        if (PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX.matcher(content.message.text).matches()) {
            // Updates to the Pull Request description also produce a pull request update event. These are ignored.
            return;
        }

        String repositoryFullName = content.resource.repository.getProjectName()
                + "/" + content.resource.repository.getName();

        // status may be null; calling equals on the literal keeps that case on the scheduling path
        // instead of throwing. An abandoned pull request is removed from the index instead of
        // being scheduled.
        if ("abandoned".equals(content.resource.status)) {
            deleteMergeRequestsFromIndex(new MergeRequestIdentifier(repositoryFullName, content.resource.pullRequestId));
            return;
        }
        // Created, updated and not-abandoned pull requests all schedule the Azure DevOps merge
        // request update triggers for this repository key and pull request id.
        scheduleMergeRequestUpdateTriggers(repositoryFullName, content.resource.pullRequestId,
                AzureDevOpsGitMergeRequestUpdateTrigger.class);
    }

    @Override
    protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
        // Maps the same three event strings that the dispatch switch handles to generic webhook
        // categories: both pull request events count as merge request events, and anything else is
        // unsupported.
        return switch (webhookName) {
            case AZURE_DEVOPS_PUSH_EVENT -> ECcpWebhookEventType.PUSH_EVENT;
            case AZURE_DEVOPS_PULL_REQUEST_CREATED_EVENT, AZURE_DEVOPS_PULL_REQUEST_UPDATED_EVENT ->
                    ECcpWebhookEventType.MERGE_REQUEST_EVENT;
            default -> ECcpWebhookEventType.UNSUPPORTED_EVENT;
        };
    }

    /**
     * Representation of the request body.
     */
    public static class WebHookPayload {

        @JsonProperty
        private String eventType;

        @JsonProperty
        private Message message;

        @JsonProperty
        private Resource resource;
    }

    /**
     * Representation of the message in the webhook payload.
     */
    private static class Message {

        @JsonProperty
        private String text;
    }

    /**
     * Representation of the payload.
     */
    private static class Resource {
        @JsonProperty
        private AzureDevOpsGitRepositoryDto repository;

        /**
         * Primitive int, so a payload without a pull request id, such as a push, leaves it at 0.
         */
        @JsonProperty
        private int pullRequestId;

        @JsonProperty
        @Nullable
        private String status;
    }

}
