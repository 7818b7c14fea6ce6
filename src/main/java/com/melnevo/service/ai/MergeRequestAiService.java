/*
 * Serves the project-scoped REST endpoints for agentic merge request reviews. It lists the
 * project's linked Review Agents and returns stored reviews, both the latest and the history. It
 * can post a stored review to the code-collaboration platform (CCP) through a poster chosen by
 * AiReviewPosterFactory. It starts, polls and cancels background review jobs and stores each
 * user's ratings of review findings. The project configuration's review agent ids gate both the
 * agent listing and job start, and agent display names always come from ReviewAgentVersionedIndex
 * with a fallback. A new job is written to AiReviewJobsIndex as SCHEDULED before it is handed to
 * the scheduler, whose job parameter carries only the project id and job id.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.AiReviewJobsIndex;
import com.melnevo.index.ai.merge_request.AiReviewProgress;
import com.melnevo.index.ai.merge_request.AiReviewProgressIndex;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.ai.ccp.AiReviewPosterFactory;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/ai/merge-request")
@NullMarked
public class MergeRequestAiService extends AiServiceBase {

	/**
	 * Logs the shadow-mode refusal and failures to persist the ids of posted CCP comments.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Decides whether model routing yields a chat model for given parameters; only hasChatModel
	 * uses it.
	 */
	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Also reused by isMergeRequestReviewModelConfigured, so a missing project configuration makes
	 * that endpoint fail with 404 as well.
	 */
	@GET
	@Path("review-agents")
	@Operation(summary = "Get Review Agents linked to the project", description = "Returns every Review Agent linked to the project.", tags = {
			"Merge Requests", "AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<LinkedReviewAgentDto> getLinkedReviewAgents(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// The configuration is read with the internal project id; the public projectId parameter
		// only appears in the not-found message.
		ProjectConfiguration config = ProjectUtils.retrieveProjectConfig(getInternalProjectId(), getIndexLayer());
		ObjectUtils.requireNonNullElseThrow(config,
				() -> new NotFoundException("Project with ID '" + projectId + "' was not found."));
		ReviewAgentVersionedIndex versionedIndex = openGlobalIndex(ReviewAgentVersionedIndex.class);
		List<LinkedReviewAgentDto> linkedAgents = new ArrayList<>();
		for (String agentId : config.getReviewAgentIds()) {
			ReviewAgent agent = versionedIndex.getCurrentReviewAgent(agentId, getGlobalStorageSystem());
			// Ids with no current agent in the global index are dropped rather than failing the
			// request, so the list can be shorter than the configured id set.
			if (agent == null) {
				continue;
			}
			linkedAgents.add(new LinkedReviewAgentDto(agentId, agent.getName()));
		}
		// Sorting by name gives a stable order whatever order the configured id set iterates in;
		// two agents with equal names keep no defined relative order.
		linkedAgents.sort(Comparator.comparing(LinkedReviewAgentDto::name));
		return linkedAgents;
	}

	/** A Review Agent linked to the project: its id and current name. */
	public record LinkedReviewAgentDto(@JsonProperty String id, @JsonProperty String name) {
		@JsonProperty
		@Override
		public String id() {
			return id;
		}

		@JsonProperty
		@Override
		public String name() {
			return name;
		}
	}

	/**
	 * Always returns the wrapper, even without any stored review, so the client still learns
	 * whether the send-to-CCP button applies.
	 */
	@GET
	@Path("review")
	@Operation(summary = "Get stored agentic review", description = "Returns the latest stored agentic review for the given merge request.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public StoredAiMergeRequestReview getStoredAiMergeRequestReview(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		// An absent latest review becomes null here and is handled below.
		@Nullable AiMergeRequestReviewEntry entry = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getLatestReview(mergeRequestId).orElse(null);
		// Because of the short-circuit, the connector lookup only runs for users holding the
		// permission; both OptInDisabled and NoMatchingConnector count as not enabled, since only
		// Ready passes the instanceof check.
		boolean ccpPostingEnabled =
				// Never offer the button to users who cannot use it anyway (e.g. viewers).
				getPermissions().userHasProjectPermission(EProjectPermission.SEND_AI_REVIEWS_TO_CCP)
						// Only offer it when a connector opted in for this project.
						&& AiReviewPosterFactory.lookupForMergeRequest(getIndexLayer(), getGlobalStorageSystem(),
								getInternalProjectId(), mergeRequestId) instanceof AiReviewPosterFactory.Ready;
		// Computed independently of ccpPostingEnabled, so both flags can be true at once: the
		// button exists but shadow mode blocks it.
		boolean postingBlockedByShadowMode = isCcpPostingBlockedByShadowMode();
		// No review yet: the flags are still returned, with a null review.
		if (entry == null) {
			return new StoredAiMergeRequestReview(null, ccpPostingEnabled, postingBlockedByShadowMode);
		}
		return new StoredAiMergeRequestReview(AiMergeRequestReviewDto.fromEntry(entry, resolveAgentDisplayNames(entry)),
				ccpPostingEnabled, postingBlockedByShadowMode);
	}

	/**
	 * Whether shadow mode blocks re-sending agentic reviews to the CCP on this instance.
	 */
	private boolean isCcpPostingBlockedByShadowMode() throws StorageException {
		// Blocked only when shadow mode is on and the feature toggle is off; with shadow mode on
		// and the toggle on, or with shadow mode off, posting is allowed.
		return ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem()) && !EFeatureToggle.ENABLE_AI_REVIEW_SEND_TO_CCP_BUTTON_IN_SHADOW_MODE.isEnabled();
	}

	/**
	 * Produces one name per agent recorded on the review, in the entry's order. It prefers the
	 * agent's current name from the global index and falls back to the name stored with the
	 * attribution when the index returns null.
	 */
	private List<String> resolveAgentDisplayNames(AiMergeRequestReviewEntry entry) throws StorageException {
		ReviewAgentVersionedIndex reviewAgentVersionedIndex = openGlobalIndex(ReviewAgentVersionedIndex.class);
		List<String> displayNames = new ArrayList<>();
		for (AiMergeRequestReviewEntry.ReviewAgentAttribution attribution : entry.agentsRun()) {
			String currentName = reviewAgentVersionedIndex.resolveAgentName(attribution.id(), getGlobalStorageSystem());
			displayNames.add(Objects.requireNonNullElse(currentName, attribution.name()));
		}
		return displayNames;
	}

	/**
	 * The latest {@link AiMergeRequestReviewDto stored agentic merge request review} combined with the
	 * availability of the button that sends it back to the code-collaboration platform.
	 *
	 * @param ccpPostingEnabled
	 * 		true if sending the agentic review to the code-collaboration platform is possible at all: the user may
	 * 		send it and a connector (with agentic reviews enabled) backs this merge request's project. When
	 * 		disabled, {@link #review} is still returned but without the button.
	 * @param ccpPostingBlockedByShadowMode
	 * 		true if the code-collaboration platform would be reachable, but this instance is in shadow mode and is
	 * 		not allowed to write back to it.
	 */
	public record StoredAiMergeRequestReview(@JsonProperty @Nullable AiMergeRequestReviewDto review,
			@JsonProperty boolean ccpPostingEnabled, @JsonProperty boolean ccpPostingBlockedByShadowMode) {
		@JsonProperty
		@Override
		@Nullable
		public AiMergeRequestReviewDto review() {
			return review;
		}

		@JsonProperty
		@Override
		public boolean ccpPostingEnabled() {
			return ccpPostingEnabled;
		}

		@JsonProperty
		@Override
		public boolean ccpPostingBlockedByShadowMode() {
			return ccpPostingBlockedByShadowMode;
		}
	}

	@GET
	@Path("review/history")
	@Operation(summary = "Get agentic review history", description = "Returns metadata of past agentic reviews (excluding the latest) for the given merge request, newest first.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<AiReviewHistoryEntryDto> getAiReviewHistory(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		// The first entry is treated as the latest review, which the history endpoint excludes.
		List<AiMergeRequestReviewEntry> entries = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReviewEntries(mergeRequestId);
		// With zero or one stored review there is no past review to report.
		if (entries.size() <= 1) {
			return CollectionUtils.emptyList();
		}
		return entries.subList(1, entries.size()).stream().map(AiReviewHistoryEntryDto::fromEntry).toList();
	}

	/**
	 * The shadow-mode check comes first, so a blocked instance never looks up a connector or reads
	 * the review.
	 */
	@POST
	@Path("review/{timestamp}/send-to-ccp")
	@Operation(summary = "Send stored agentic review to the code-collaboration platform", description = "Posts an already-generated agentic review back to the merge request on the CCP (e.g. GitLab) "
			+ "as a summary note plus one inline discussion per review comment. "
			+ "Useful for testing / fallback scenarios where the slash-command flow is not active. "
			+ "The posted comment ids are recorded on the review entry, so a later slash-command run cleans them up "
			+ "like its own. Sending the same review again overwrites the recorded ids — only the comments "
			+ "of the latest send are cleaned up.", tags = { "Merge Requests", "AI" })
	@RequiresProjectPermission(EProjectPermission.SEND_AI_REVIEWS_TO_CCP)
	public SendToCcpResult sendAiReviewToCcp(
			@Parameter(description = "The timestamp of the review to send.") @PathParam("timestamp") long timestamp,
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException, ServiceCallException {
		if (isCcpPostingBlockedByShadowMode()) {
			LOGGER.info("Refusing to post the agentic review of MR {} to the CCP: shadow mode is enabled.",
					mergeRequestId);
			throw new ForbiddenException("Shadow mode is enabled, so this instance does not write to the code collaboration platform. "
					+ "Ask your Melnevo administrator to disable 'Shadow Mode' if this instance is meant to post agentic reviews, "
					+ "or to set '" + EFeatureToggle.ENABLE_AI_REVIEW_SEND_TO_CCP_BUTTON_IN_SHADOW_MODE.getId()
					+ "' to allow just this button from a shadow instance.");
		}

		// Resolves the poster for the connector matching the merge request's repository; the
		// outcome decides between posting, 403 and 404.
		AiReviewPosterFactory.LookupResult lookup = AiReviewPosterFactory.lookupForMergeRequest(getIndexLayer(),
				getGlobalStorageSystem(), getInternalProjectId(), mergeRequestId);
		// This switch expression has no default and compiles only because the three cases cover
		// every LookupResult; a new outcome type would have to be handled here.
		return switch (lookup) {
			case AiReviewPosterFactory.Ready ready -> {
				IAiReviewContextlessPoster poster = ready.poster();
				// The review is read only after a poster is ready; an unknown timestamp yields 404
				// before anything is posted.
				AiMergeRequestReviewEntry entry = openProjectIndex(AiMergeRequestReviewIndex.class, null)
						.getReview(mergeRequestId, timestamp).orElseThrow(
								() -> new NotFoundException("No agentic review found for timestamp " + timestamp));
				// Posted against the revision the review was made for, not the current head.
				IAiReviewPoster.PostedArtifacts artifacts = poster.postResult(entry.response(), entry.sourceHead());
				// Runs after posting, and a storage failure there is only logged, so the caller
				// still receives the ids of comments that are already live.
				persistPostedArtifactsBestEffort(mergeRequestId, entry, artifacts);
				// Returns the summary note id and discussion ids exactly as the poster reported
				// them.
				yield new SendToCcpResult(artifacts.summaryNoteId(), artifacts.postedDiscussionIds());
			}
			case AiReviewPosterFactory.OptInDisabled unused -> throw new ForbiddenException(
					"Posting agentic reviews back to the CCP is disabled for this project's connector. "
							+ "Ask your Melnevo administrator to enable 'Enable Agentic Reviews for merge requests' on the connector.");
			case AiReviewPosterFactory.NoMatchingConnector unused -> throw new NotFoundException(
					"No CCP connector found for repository '" + mergeRequestId.repositoryPath() + "' in this project.");
		};
	}

	/**
	 * Persists the posted discussion ids back to the review entry for cleanup. Best-effort: a storage failure here
	 * must not fail the HTTP request, since the comments are already live on the CCP.
	 */
	private void persistPostedArtifactsBestEffort(MergeRequestIdentifier mergeRequestId,
			AiMergeRequestReviewEntry entry, IAiReviewPoster.PostedArtifacts artifacts) {
		try {
			// Records the note id, discussion ids and the commit the poster reports on the entry,
			// overwriting ids from any earlier send of the same review.
			MergeRequestAiReviewService.updatePostedArtifacts(getIndexLayer(), getInternalProjectId(), mergeRequestId,
					entry, artifacts.summaryNoteId(), artifacts.postedDiscussionIds(), artifacts.commit());
		} catch (StorageException e) {
			// Only StorageException is swallowed; any other exception from the update propagates
			// and fails the request despite the successful post.
			LOGGER.warn("Posted review comments on MR {} but couldn't persist their ids; they won't be cleaned up by future slash-command runs. Summary note id: {}, discussion ids: {}.",
					mergeRequestId, artifacts.summaryNoteId(), artifacts.postedDiscussionIds(), e);
		}
	}

	/**
	 * Response of the send endpoint, with JSON names pinned explicitly on both components and
	 * accessors.
	 */
	public record SendToCcpResult(@JsonProperty("summaryNoteId") long summaryNoteId,
			@JsonProperty("postedDiscussionIds") List<String> postedDiscussionIds) {
		@JsonProperty("summaryNoteId")
		@Override
		public long summaryNoteId() {
			return summaryNoteId;
		}

		@JsonProperty("postedDiscussionIds")
		@Override
		public List<String> postedDiscussionIds() {
			return postedDiscussionIds;
		}
	}

	/**
	 * Like the latest-review endpoint but for one review chosen by timestamp; it has no button
	 * flags and returns 404 for an unknown timestamp.
	 */
	@GET
	@Path("review/{timestamp}")
	@Operation(summary = "Get agentic review by timestamp", description = "Returns a specific stored agentic review identified by its timestamp.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiMergeRequestReviewDto getAiReviewByTimestamp(
			@Parameter(description = "The timestamp of the review.") @PathParam("timestamp") long timestamp,
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		AiMergeRequestReviewEntry entry = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReview(mergeRequestId, timestamp)
				.orElseThrow(() -> new NotFoundException("No agentic review found for timestamp " + timestamp));
		return AiMergeRequestReviewDto.fromEntry(entry, resolveAgentDisplayNames(entry));
	}

	/**
	 * Needs only VIEW permission; a model check fails with 500 and nothing is stored, otherwise
	 * the job is recorded and scheduled and its id is returned.
	 */
	@POST
	@Path("review/jobs")
	@Operation(summary = "Start agentic review job", description = "Starts an asynchronous agentic review job for the given merge request and returns the job "
			+ "ID. The job runs on the background workers; its status can be polled via the job endpoint.", tags = {
					"Merge Requests", "AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String startAiReviewJob(@Parameter(description = "The merge request to review and the Review Agents to "
			+ "review it with.", required = true) @RequestBody(required = true) MergeRequestReviewRequestParameters params,
			@Context HttpServletRequest servletRequest)
			throws StorageException, OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// Validates the requested ids against the project's linked agents, or expands an empty
		// list to all of them, before anything else happens.
		List<String> agentIds = resolveRequestedAgentIds(params.agentIds);
		ReviewAgentVersionedIndex reviewAgentVersionedIndex = openGlobalIndex(ReviewAgentVersionedIndex.class);
		// Each agent is checked before the job is stored, so one agent without a routable model
		// rejects the whole request with no job recorded; an unresolvable agent name is passed on
		// as null.
		for (String agentId : agentIds) {
			verifyChatModelAvailable(EAiTask.MERGE_REQUEST_REVIEW,
					reviewAgentVersionedIndex.resolveAgentName(agentId, getGlobalStorageSystem()), servletRequest);
		}
		// The merge request id arrives as a raw string in the body, unlike the query-parameter
		// endpoints, and is parsed here.
		MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(params.mergeRequestId);
		// The job's merge request key is mergeRequestId.toString(), the same string
		// getPendingAiReviewJobs later uses to find unfinished jobs.
		AiReviewJobRun job = new AiReviewJobRun(getUser().getUsername(), extractUserIp(servletRequest),
				DateTimeUtils.getClock().millis(), "Agentic review of merge request " + mergeRequestId,
				mergeRequestId.toString(), agentIds);
		// Stored as SCHEDULED before scheduling, because the scheduled job only carries the job id
		// and must find the entry when it runs.
		openProjectIndex(AiReviewJobsIndex.class, null)
				.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED));
		// The job runs under the maintenance project with a privileged trigger; the real project
		// travels in the job parameter.
		JobDescriptor jobDescriptor = JobDescriptor.forMaintenanceProject()
				.withPrivilegedTrigger(AiMergeRequestReviewTrigger.class)
				.withSchedulingReason("Agentic merge request review requested by user '" + getUser().getUsername()
						+ "'.")
				.withParameter(new AiMergeRequestReviewTrigger.JobParameter(getInternalProjectId(), job.getId()))
				.build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), jobDescriptor);
		// This id is what getAiReviewJob and cancelAiReviewJob accept, and only for the same user.
		return job.getId();
	}

	private void verifyChatModelAvailable(EAiTask task, @Nullable String agentName,
			HttpServletRequest servletRequest) {
		// A missing model is reported as a server error, not a client error.
		if (!hasChatModel(task, agentName, servletRequest)) {
			throw new InternalServerErrorException("No AI chat model is available for merge request reviews (task "
					+ task + ").");
		}
	}

	private boolean hasChatModel(EAiTask task, @Nullable String agentName, HttpServletRequest servletRequest) {
		// The agent name becomes the task details, so routing can select a different model per
		// agent for the same task.
		ChatModelParameters parameters =
				createChatModelParametersBuilder(task, servletRequest).setTaskDetails(agentName).build();
		return aiModelProvider.hasChatModel(parameters);
	}

	@GET
	@Path("review/model-configured")
	@Operation(operationId = "isMergeRequestReviewModelConfigured", summary = "Returns whether a chat model is configured for agentic merge request reviews", description = "Returns whether model routing selects a chat model for all of the Review Agents linked to the project. "
			+ "Reviews are only available if so.", tags = { "Merge Requests", "AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiModelConfiguredDto isMergeRequestReviewModelConfigured(@PathParam("project") PublicProjectId projectId,
			@Context HttpServletRequest servletRequest) throws StorageException {
		List<LinkedReviewAgentDto> linkedAgents = getLinkedReviewAgents(projectId);
		// An explicit check is needed because allMatch on an empty stream is true; a project with
		// no linked agents would otherwise report a configured model.
		if (linkedAgents.isEmpty()) {
			return new AiModelConfiguredDto(false, EAiTask.MERGE_REQUEST_REVIEW);
		}
		// Checks every linked agent; one agent without a model makes the whole result false.
		boolean configured = linkedAgents.stream()
				.allMatch(agent -> hasChatModel(EAiTask.MERGE_REQUEST_REVIEW, agent.name(), servletRequest));
		return new AiModelConfiguredDto(configured, EAiTask.MERGE_REQUEST_REVIEW);
	}

	@GET
	@Path("review/jobs")
	@Operation(summary = "Get pending agentic review jobs", description = "Returns the agentic review jobs for the given merge request that have not finished yet, oldest first. "
			+ "This includes reviews started by other users and reviews triggered from a code-collaboration "
			+ "platform, so the merge request view can show every review that is currently being generated.", tags = {
					"Merge Requests", "AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PendingAiReviewJobDto> getPendingAiReviewJobs(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		// Opened once and shared across all jobs rather than reopened per job.
		AiReviewProgressIndex progressIndex = openProjectIndex(AiReviewProgressIndex.class, null);
		List<PendingAiReviewJobDto> pendingJobs = new ArrayList<>();
		// Lists unfinished jobs of every user for this merge request, not only the caller's, so
		// startedByCurrentUser distinguishes them.
		for (AiReviewJobRun job : openProjectIndex(AiReviewJobsIndex.class, null)
				.getUnfinishedJobs(mergeRequestId.toString())) {
			pendingJobs.add(toPendingJobDto(job, progressIndex));
		}
		return pendingJobs;
	}

	private PendingAiReviewJobDto toPendingJobDto(AiReviewJobRun job, AiReviewProgressIndex progressIndex)
			throws StorageException {
		// startedByCurrentUser compares usernames exactly; progress is null while no progress has
		// been recorded for the job.
		return new PendingAiReviewJobDto(job.getId(), job.getAgentIds(), resolvePendingAgentNames(job),
				job.getTriggeredBy(), job.getStartTimestamp(), job.getUsername().equals(getUser().getUsername()),
				progressIndex.getProgress(job.getId()).orElse(null), job.getRestartCount());
	}

	/**
	 * The job stores only agent ids, so an id the index cannot resolve is shown as the id itself
	 * instead of a stored name.
	 */
	private List<String> resolvePendingAgentNames(AiReviewJobRun job) throws StorageException {
		ReviewAgentVersionedIndex reviewAgentVersionedIndex = openGlobalIndex(ReviewAgentVersionedIndex.class);
		List<String> displayNames = new ArrayList<>();
		for (String agentId : job.getAgentIds()) {
			String currentName = reviewAgentVersionedIndex.resolveAgentName(agentId, getGlobalStorageSystem());
			displayNames.add(Objects.requireNonNullElse(currentName, agentId));
		}
		return displayNames;
	}

	/**
	 * Response row for one unfinished job, including the job's restart count and the
	 * caller-relative startedByCurrentUser flag.
	 */
	public record PendingAiReviewJobDto(@JsonProperty String jobId, @JsonProperty List<String> agentIds,
			@JsonProperty List<String> agentNames, @JsonProperty String triggeredBy,
			@JsonProperty long startTimestamp, @JsonProperty boolean startedByCurrentUser,
			@JsonProperty @Nullable AiReviewProgress progress, @JsonProperty int restartCount) {
	}

	@GET
	@Path("review/jobs/{jobId}")
	@Operation(summary = "Get agentic review job", description = "Returns the current state of the given agentic review job. "
			+ "Once the status is DONE, the produced review can be fetched via the review endpoints "
			+ "using the job's review timestamp.", tags = { "Merge Requests", "AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiReviewJobRun getAiReviewJob(@Parameter(description = "The ID of the review job.") @PathParam("jobId")
			String jobId) throws StorageException {
		// Jobs of other users are reported as not found, the same as unknown ids.
		return getOwnJob(jobId);
	}

	@DELETE
	@Path("review/jobs/{jobId}")
	@Operation(summary = "Cancel agentic review job", description = "Cancels the given agentic review job. "
			+ "A queued job will not start; a running job stops at the next AI model round trip. "
			+ "Has no effect on already finished jobs.", tags = { "Merge Requests", "AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void cancelAiReviewJob(@Parameter(description = "The ID of the review job.") @PathParam("jobId")
			String jobId) throws StorageException {
		// Fails with 404 for another user's job, so users can only cancel their own.
		AiReviewJobRun job = getOwnJob(jobId);
		switch (job.getStatus()) {
			// Finished jobs are left untouched, so cancelling them is a silent no-op rather than
			// an error.
			case DONE, FAILED, CANCELED -> {
			}
			// Cancelling only rewrites the stored status; this method sends no signal to a worker
			// already running the job.
			case SCHEDULED, SETUP, RUNNING -> openProjectIndex(AiReviewJobsIndex.class, null)
					.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.CANCELED));
		}
	}

	private AiReviewJobRun getOwnJob(String jobId) throws StorageException {
		AiReviewJobRun job = openProjectIndex(AiReviewJobsIndex.class, null).getJob(jobId);
		// A missing job and another user's job give the same response, so the caller cannot tell
		// whether the id exists for someone else.
		if (job == null || !job.getUsername().equals(getUser().getUsername())) {
			throw new NotFoundException("No agentic review job with ID " + jobId);
		}
		return job;
	}

	/**
	 * Resolves the Review Agents an agentic review runs with. The requested IDs must all be linked to the project;
	 * an empty request resolves to every agent linked to the project.
	 */
	private List<String> resolveRequestedAgentIds(List<String> requestedAgentIds) throws StorageException {
		ProjectConfiguration config = ProjectUtils.retrieveProjectConfig(getInternalProjectId(), getIndexLayer());
		ObjectUtils.requireNonNullElseThrow(config,
				() -> new NotFoundException("Project '" + getInternalProjectId() + "' was not found."));
		// Used both as the default set and as the allow-list for explicitly requested ids.
		Set<String> linkedAgentIds = config.getReviewAgentIds();
		if (requestedAgentIds.isEmpty()) {
			if (linkedAgentIds.isEmpty()) {
				throw new NotFoundException("No Review Agent is linked to this project.");
			}
			// Sorted so the job's agent order is deterministic whatever order the set iterates in.
			return linkedAgentIds.stream().sorted().toList();
		}
		// A single unlinked id rejects the whole request; no partial selection is made.
		for (String agentId : requestedAgentIds) {
			if (!linkedAgentIds.contains(agentId)) {
				throw new NotFoundException(
						"Review Agent with id '" + agentId + "' is not linked to this project.");
			}
		}
		// Duplicates are removed and the ids sorted, e.g. ["b", "a", "b"] becomes ["a", "b"].
		return requestedAgentIds.stream().distinct().sorted().toList();
	}

	/**
	 * The merge request to review and the Review Agents to review it with.
	 */
	public record MergeRequestReviewRequestParameters(
			@Parameter(description = "The id of the merge request to review.", required = true) @JsonProperty
			String mergeRequestId,
			@Parameter(description = "Ids of the Review Agents to generate the review with. "
					+ "Empty means every agent linked to the project.") @JsonProperty
			List<String> agentIds) {
		/**
		 * A null agentIds, for example when the field is absent from the JSON body, becomes an
		 * empty list, which resolveRequestedAgentIds expands to every linked agent.
		 */
		public MergeRequestReviewRequestParameters(String mergeRequestId, List<String> agentIds) {
			this.mergeRequestId = mergeRequestId;
			this.agentIds = Objects.requireNonNullElse(agentIds, List.of());
		}

		@Parameter(description = "The id of the merge request to review.", required = true)
		@JsonProperty
		@Override
		public String mergeRequestId() {
			return mergeRequestId;
		}

		@Parameter(description = "Ids of the Review Agents to generate the review with. "
				+ "Empty means every agent linked to the project.")
		@JsonProperty
		@Override
		public List<String> agentIds() {
			return agentIds;
		}
	}

	/**
	 * Returns only the calling user's ratings for the review id; unlike setting or clearing, it
	 * does not check that the review exists.
	 */
	@GET
	@Path("review/{reviewId}/ratings")
	@Operation(summary = "Get agentic review comment ratings", description = "Gets the ratings of all comments in an agentic review.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, EAiReviewFindingRating> getAiReviewFindingRatings(
			@Parameter(description = "The ID of the review.") @PathParam("reviewId") String reviewId)
			throws StorageException {
		return openProjectIndex(AiReviewFindingRatingIndex.class, null).getRatings(reviewId, getUser().getUsername());
	}

	/**
	 * reviewId here is the review response id, not the timestamp used by the other review
	 * endpoints.
	 */
	@PUT
	@Path("review/{reviewId}/comments/{commentId}/rating")
	@Operation(summary = "Set agentic review comment rating", description = "Sets the rating for a comment within an agentic review.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void setAiReviewFindingRating(
			@Parameter(description = "The ID of the review.") @PathParam("reviewId") String reviewId,
			@Parameter(description = "The ID of the review comment.") @PathParam("commentId") String commentId,
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId,
			@RequestBody(required = true) AiReviewFindingRatingRequest body) throws StorageException {
		String username = getUser().getUsername();
		// The review and comment are checked before writing, so ratings cannot be stored for
		// unknown reviews or comments.
		verifyReviewAndCommentExist(mergeRequestId, reviewId, commentId);
		// The rating is keyed by review, user and comment, so a user rating the same comment again
		// goes through setRating with the same key.
		openProjectIndex(AiReviewFindingRatingIndex.class, null)
				.setRating(new AiReviewFindingRatingIndex.AiReviewFindingRating(reviewId, username, commentId,
						body.rating()));
	}

	/**
	 * Removes only the calling user's rating, identified by review, user and comment.
	 */
	@DELETE
	@Path("review/{reviewId}/comments/{commentId}/rating")
	@Operation(summary = "Clear agentic review comment rating", description = "Clears the user's rating for a comment within an agentic review.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void deleteAiReviewFindingRating(
			@Parameter(description = "The ID of the review.") @PathParam("reviewId") String reviewId,
			@Parameter(description = "The ID of the review comment.") @PathParam("commentId") String commentId,
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		String username = getUser().getUsername();
		// Unknown reviews or comments give 404 even though there would be nothing to remove.
		verifyReviewAndCommentExist(mergeRequestId, reviewId, commentId);
		openProjectIndex(AiReviewFindingRatingIndex.class, null).removeRating(
				new AiReviewFindingRatingIndex.AiReviewFindingRatingIdentifier(reviewId, username, commentId));
	}

	private void verifyReviewAndCommentExist(MergeRequestIdentifier mergeRequestId, String reviewId, String commentId)
			throws StorageException {
		// The review is looked up by response id within the given merge request, so a review id
		// from another merge request is rejected.
		AiMergeRequestReviewEntry entry = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReviewByResponseId(mergeRequestId, reviewId).orElseThrow(
						() -> new NotFoundException("No agentic review with ID " + reviewId));
		AiReviewResponse response = entry.response();
		// Comment ids are matched against the ids of the review response's findings.
		boolean commentExists = response.findings().stream()
				.anyMatch(f -> f.id().equals(commentId));
		if (!commentExists) {
			throw new NotFoundException("No review comment with ID " + commentId + " in review " + reviewId);
		}
	}

	/**
	 * Request body for setting a rating; it holds the single rating value.
	 */
	@NullMarked
	public record AiReviewFindingRatingRequest(@JsonProperty EAiReviewFindingRating rating) {
		@JsonProperty
		@Override
		public EAiReviewFindingRating rating() {
			return rating;
		}
	}

}
