/*
 * Receives GitLab webhook calls, chooses a handler by the X-Gitlab-Event header and reads each
 * JSON body into a small shape class that holds only the fields it uses. Push events schedule the
 * affected triggers, merge request events first handle cross-repository cases and then schedule
 * merge-request update triggers, job events schedule the same update triggers keyed by commit sha,
 * and note events go to a new GitLabAiReviewNoteHandler. Each scheduling step runs for the HTTPS
 * clone URL and again for the rewritten SSH URL when one is present. A body that cannot be parsed
 * becomes a BadRequestException.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.gitlab.GitLabChangeSynchronizer;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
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

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Webhook service for GitLab. */
@Path("api/gitlab/web-hook")
public class GitLabWebHookService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These strings must match the header value exactly, because both the dispatch switch and
	 * getWebhookEventType compare against them.
	 */
	private static final String GITLAB_PUSH_HOOK = "Push Hook";
	private static final String GITLAB_MERGE_REQUEST_HOOK = "Merge Request Hook";
	private static final String GITLAB_BUILD_JOB_HOOK = "Job Hook";
	private static final String GITLAB_NOTE_HOOK = "Note Hook";

	/**
	 * Merge request actions for which a cross-repository merge request updates the source branch
	 * index and schedules the affected triggers.
	 */
	private static final Set<String> CROSS_REPO_INDEX_UPDATE_ACTIONS = Set.of("open", "reopen", "update");

	/**
	 * Not used by this class itself; it is passed on to each note handler created in
	 * handleNoteEvent.
	 */
	@Inject
	private MergeRequestAiReviewService ccpAiReviewService;

	public GitLabWebHookService() {
		super(GitLabChangeSynchronizer.class);
	}

	/**
	 * Gitlab web hook. Dispatches push, merge request, job and note events; other events are
	 * ignored.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitLab server.", description = "Handles the incoming requests from the GitLab server and processes the request body depending on the event. The events which are handled by the service are '" + GITLAB_PUSH_HOOK + "' and '" + GITLAB_MERGE_REQUEST_HOOK + "'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processGitLabWebHook(@HeaderParam("X-Gitlab-Event") String event, @RequestBody byte[] requestBody)
			throws StorageException {
		// The body is decoded and logged before the header is checked, so a request rejected for a
		// missing event header still has its payload in the debug log.
		String payload = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from Gitlab with event \"{}\" and payload: {}", event, payload);
		// A null or empty header gives a 400, but a non-empty header naming an unknown event
		// reaches the default branch and still gets a 200 with nothing done.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		switch (event) {
			case GITLAB_PUSH_HOOK:
				handlePushEvent(payload);
				break;
			case GITLAB_MERGE_REQUEST_HOOK:
				handleMergeRequestEvent(payload);
				break;
			case GITLAB_BUILD_JOB_HOOK:
				handleBuildJobEvent(payload);
				break;
			case GITLAB_NOTE_HOOK:
				handleNoteEvent(payload);
				break;
			default:
				break;
		}
		return Response.ok().build();
	}

	private void handlePushEvent(@Language("JSON") String payload) throws StorageException, BadRequestException {
		GitLabPushEvent pushEvent = deserializeEvent(payload, GitLabPushEvent.class);
		// Push payloads are read through their repository block, so the project field of
		// GitLabPushEvent is deserialized but not used here.
		scheduleAffectedTriggers(pushEvent.repository.gitHttpUrl, pushEvent.repository.gitSshUrl, "push");
	}

	/**
	 * Schedules the affected triggers for the given HTTPS clone URL and, if present, for the SSH
	 * clone URL rewritten via {@link GitUtils#rewriteGitAtUrl}, so both clone-URL forms reach the
	 * trigger matcher.
	 */
	@VisibleForTesting
	protected void scheduleAffectedTriggers(String gitHttpUrl, String gitSshUrl, String webhookEventType)
			throws StorageException {
		SchedulingReason schedulingReason = SchedulingReason.forWebhook(webhookEventType);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(gitHttpUrl, getIndexLayer(), null, schedulingReason);
		// The SSH form is skipped when git_ssh_url is null or empty, so such a push schedules
		// through the HTTPS URL only.
		if (!StringUtils.isEmpty(gitSshUrl)) {
			RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(GitUtils.rewriteGitAtUrl(gitSshUrl),
					getIndexLayer(), schedulingReason);
		}
	}

	private void handleMergeRequestEvent(@Language("JSON") String payload) throws StorageException, BadRequestException {
		GitLabMergeRequestEvent mergeRequestEvent = deserializeEvent(payload, GitLabMergeRequestEvent.class);
		// The cross-repository step runs first, and the update triggers are scheduled afterwards
		// for every merge request event, cross-repository or not.
		handleCrossRepositoryMergeRequest(mergeRequestEvent);
		scheduleNecessaryMergeRequestUpdateTriggers(mergeRequestEvent);
	}

	private void handleCrossRepositoryMergeRequest(GitLabMergeRequestEvent mergeRequestEvent) throws StorageException {
		// Compares the numeric project ids, so a merge request with source_project_id 12 and
		// target_project_id 7 counts as cross-repository.
		boolean isCrossRepositoryMergeRequest =
				mergeRequestEvent.objectAttributes.sourceProjectId != mergeRequestEvent.objectAttributes.targetProjectId;

		if (!isCrossRepositoryMergeRequest) {
			return;
		}

		// A missing action, or one such as "close" or "merge", leaves the source branch index and
		// triggers untouched; only open, reopen and update continue.
		if (mergeRequestEvent.objectAttributes.action == null
				|| !CROSS_REPO_INDEX_UPDATE_ACTIONS.contains(mergeRequestEvent.objectAttributes.action)) {
			return;
		}

		updateSourceBranchIndexIfEventByAuthor(mergeRequestEvent);

		// Triggers are scheduled against the URLs of the payload's project block, in addition to
		// the update triggers that handleMergeRequestEvent schedules next.
		scheduleAffectedTriggers(mergeRequestEvent.project.gitHttpUrl, mergeRequestEvent.project.sshUrlToRepo,
				"merge_request (cross-repository)");
	}

	private void updateSourceBranchIndexIfEventByAuthor(GitLabMergeRequestEvent mergeRequestEvent) {
		if (mergeRequestEvent.user == null || mergeRequestEvent.objectAttributes.sourceBranch == null) {
			LOGGER.debug("Missing user or source branch in merge request event. Skipping cross-repository source branch index update.");
			return;
		}
		// Only the merge request author may update the index: user.id 5 against author_id 9 stops
		// here, and so does a missing user or source branch.
		boolean isEventByAuthor = mergeRequestEvent.user.id == mergeRequestEvent.objectAttributes.authorId;
		if (!isEventByAuthor) {
			LOGGER.debug("Missing author name in merge request event. Skipping cross-repository source branch index update.");
			return;
		}
		// The entry records the display name from user.name, not the username.
		var sourceBranch = new CrossRepositoryMergeRequestSourceBranch(
				mergeRequestEvent.objectAttributes.iid, mergeRequestEvent.user.name,
				mergeRequestEvent.objectAttributes.sourceBranch);
		updateCrossRepositorySourceBranchIndex(mergeRequestEvent.project.pathWithNamespace, sourceBranch);
	}

	private void scheduleNecessaryMergeRequestUpdateTriggers(GitLabMergeRequestEvent mergeRequestEvent)
			throws StorageException {
		// The project id travels as a decimal string, and the same call repeats below for the
		// rewritten SSH URL when the project has one.
		scheduleMergeRequestUpdateTriggers(mergeRequestEvent.project.gitHttpUrl,
				mergeRequestEvent.project.pathWithNamespace, mergeRequestEvent.objectAttributes.iid,
				String.valueOf(mergeRequestEvent.project.id), GitLabMergeRequestUpdateTrigger.class, null);
		if (!StringUtils.isEmpty(mergeRequestEvent.project.sshUrlToRepo)) {
			scheduleMergeRequestUpdateTriggers(GitUtils.rewriteGitAtUrl(mergeRequestEvent.project.sshUrlToRepo),
					mergeRequestEvent.project.pathWithNamespace, mergeRequestEvent.objectAttributes.iid,
					String.valueOf(mergeRequestEvent.project.id), GitLabMergeRequestUpdateTrigger.class, null);
		}
	}

	private void handleBuildJobEvent(@Language("JSON") String payload) throws StorageException, BadRequestException {
		GitLabBuildJobEvent buildJobEvent = deserializeEvent(payload, GitLabBuildJobEvent.class);
		// Job events carry no merge request iid, so the commit sha and project_name take the place
		// of the iid and namespaced path used for merge request events.
		scheduleMergeRequestUpdateTriggers(buildJobEvent.repository.gitHttpUrl,
				buildJobEvent.projectName, buildJobEvent.sha, String.valueOf(buildJobEvent.projectId),
				GitLabMergeRequestUpdateTrigger.class);
	}

	private void handleNoteEvent(@Language("JSON") String payload) throws BadRequestException {
		// A new handler is built for each note event and shares this service's index layer, global
		// storage system and AI review service.
		new GitLabAiReviewNoteHandler(getIndexLayer(), getGlobalStorageSystem(), ccpAiReviewService)
				.handleNoteEvent(payload);
	}

	private static <T> T deserializeEvent(@Language("JSON") String content, Class<T> expectedClass) throws BadRequestException {
		try {
			// Any SolmeRioException from parsing, including the null check, is rethrown as a 400
			// with the parser's message attached.
			return JsonUtils.deserializeFromJsonWithNullCheck(content, expectedClass);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
	}

	@Override
	protected ECcpWebhookEventType getWebhookEventType(String webhookName) {
		// Job and note hooks map to UNSUPPORTED_EVENT here even though processGitLabWebHook
		// handles them.
		return switch (webhookName) {
			case GITLAB_PUSH_HOOK -> ECcpWebhookEventType.PUSH_EVENT;
			case GITLAB_MERGE_REQUEST_HOOK -> ECcpWebhookEventType.MERGE_REQUEST_EVENT;
			default -> ECcpWebhookEventType.UNSUPPORTED_EVENT;
		};
	}

	private static class GitLabPushEvent {
		@JsonProperty("project")
		private GitLabWebhookProject project;
		@JsonProperty
		private GitLabRepository repository;
	}

	/**
	 * GitLab {@code repository} block from a payload. Carries both URL forms GitLab advertises:
	 * {@code git_http_url} is the HTTPS URL, {@code git_ssh_url} is the SSH URL, which may be
	 * missing.
	 */
	private static class GitLabRepository {

		/**
		 * Always used for scheduling, with no null or empty check before it is passed on.
		 */
		@JsonProperty("git_http_url")
		private String gitHttpUrl;

		/**
		 * May be null or empty; every use checks it with StringUtils.isEmpty before rewriting.
		 */
		@JsonProperty("git_ssh_url")
		private @Nullable String gitSshUrl;
	}

	private static class GitLabMergeRequestEvent {
		@JsonProperty("project")
		private GitLabWebhookProject project;
		@JsonProperty("object_attributes")
		private GitLabObjectAttributes objectAttributes;
		@Nullable
		@JsonProperty("user")
		private GitLabWebhookUser user;
	}

	private static class GitLabObjectAttributes {
		/**
		 * The project-scoped merge request number, forwarded as the identifier of the merge
		 * request to update.
		 */
		@JsonProperty
		private long iid;
		@Nullable
		@JsonProperty
		private String action;
		@JsonProperty("author_id")
		private long authorId;
		/**
		 * Read together with target_project_id only to detect a cross-repository merge request.
		 */
		@JsonProperty("source_project_id")
		private int sourceProjectId;
		@JsonProperty("target_project_id")
		private int targetProjectId;
		@Nullable
		@JsonProperty("source_branch")
		private String sourceBranch;
	}

	private static class GitLabBuildJobEvent {
		/**
		 * Converted to a string before it is passed to the update triggers.
		 */
		@JsonProperty("project_id")
		private int projectId;
		@JsonProperty("project_name")
		private String projectName;
		@JsonProperty
		private String sha;
		@JsonProperty
		private GitLabRepository repository;
	}
}
