package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.ai.architecture.ArchitectureGenerationJobRun;
import com.melnevo.index.ai.architecture.ArchitectureGenerationJobsIndex;
import com.melnevo.index.ai.architecture.ArchitectureGenerationProgress;
import com.melnevo.index.ai.architecture.ArchitectureGenerationProgressIndex;
import com.melnevo.index.ai.architecture.ArchitectureModelingPrompts;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ArchitectureInfoUtils;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.architecture.ArchitectureAssessmentComputer;
import com.melnevo.service.architecture.ArchitectureAssessmentDto;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * REST API for AI-assisted architecture modeling. Generation and refinement run asynchronously: the endpoint
 * schedules a background job ({@link AiArchitectureGenerationTrigger}) and returns its job ID, the result is fetched
 * via the job endpoint once it is done.
 */
@Path("api/projects/{project}/ai/architecture")
@NullMarked
public class ArchitectureModelingAiService extends AiServiceBase {

	/** How long generation jobs are kept after they were started. */
	private static final Duration JOB_RETENTION = Duration.ofDays(1);

	/**
	 * Used both to reject requests when no chat model is routed for ARCHITECTURE_MODELING and to
	 * answer the model-configured check.
	 */
	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Starts the recovery of an initial architecture from the project's existing code structure.
	 */
	@POST
	@Path("recover")
	@Operation(
			summary = "Start an AI architecture generation",
			description = "Schedules a background job that recovers an initial architecture model from the project's "
					+ "existing code structure using AI, and returns the job ID. Poll the job endpoint for progress "
					+ "and the result. The architecture is not persisted; the result opens in the architecture editor "
					+ "as an unsaved draft.",
			tags = {"Architecture", "AI"})
	@RequiresProjectPermission({EProjectPermission.VIEW, EProjectPermission.EDIT_ARCHITECTURES})
	public String recoverArchitecture(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Whether to also generate dependency policies (allow/deny rules) in addition to "
					+ "the components.") @QueryParam("include-dependency-policies") @DefaultValue("true") boolean includeDependencyPolicies,
			@RequestBody(description = "Optional free-text hints about the desired architecture.") @Nullable ArchitectureRecoveryRequestParameters request,
			@Context HttpServletRequest servletRequest
	) throws SolmeRioException, OidcStepUpAuthenticationRequiredException {
		// Checked before the job is built so that no job is recorded or scheduled when no model is
		// available or the commit cannot be resolved.
		CommitDescriptor resolvedCommit = validateAndResolveCommit(commit, servletRequest);
		var job = new ArchitectureGenerationJobRun(
				getUser().getUsername(),
				extractUserIp(servletRequest),
				DateTimeUtils.millisNow(),
				"AI architecture generation",
				ArchitectureGenerationJobRun.GenerationRequest.recovery(
						resolvedCommit,
						"",
						includeDependencyPolicies,
						extractHints(request))
		);
		return scheduleGenerationJob(job);
	}

	/**
	 * Starts the refinement of the passed architecture by the requested changes.
	 */
	@POST
	@Path("refine")
	@Operation(
			summary = "Start an AI architecture refinement",
			description = "Schedules a background job that applies the requested changes to the given architecture "
					+ "model using AI, and returns the job ID. Poll the job endpoint for progress and the result. The "
					+ "architecture is not persisted; the result replaces the editor content as an unsaved draft.",
			tags = {"Architecture", "AI"})
	@RequiresProjectPermission({EProjectPermission.VIEW, EProjectPermission.EDIT_ARCHITECTURES})
	public String refineArchitecture(
			@Parameter(description = "ID of the project the architecture belongs to.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Name (uniform path) of the architecture being refined. Empty for an unsaved "
					+ "architecture, so the user is asked for a name when saving.") @QueryParam("name") @DefaultValue("") String architectureName,
			@RequestBody(description = "The architecture to refine and the changes to apply.", required = true) @Nullable ArchitectureRefinementRequestParameters request,
			@Context HttpServletRequest servletRequest
	) throws SolmeRioException, OidcStepUpAuthenticationRequiredException {
		// The body is optional in the signature but required here; a missing architecture or empty
		// instructions is answered with 400 before any work is done.
		if (request == null || request.architecture() == null || StringUtils.isEmpty(request.instructions())) {
			throw new BadRequestException("The architecture to refine and the change instructions must be provided.");
		}

		ArchitectureInfo architecture = request.architecture();
		// Validated before the commit is resolved and before the definition is written, so
		// malformed input fails early.
		ArchitectureInfoUtils.validate(architecture);

		CommitDescriptor resolvedCommit = validateAndResolveCommit(commit, servletRequest);

		// The editor model is turned into a definition once and used twice: serialized to XML for
		// the job and assessed against the commit so the prompt can describe the current
		// violations.
		ArchitectureDefinition architectureDefinition = ArchitectureEditorUtils.writeArchitectureDefinition(architecture);
		String architectureXml = ArchitectureEditorUtils.architectureDefinitionToXML(architectureDefinition, projectId);
		String assessmentDescription = ArchitectureModelingPrompts.describeAssessment(
				ArchitectureAssessmentComputer.computeAssessmentInfo(
						architectureDefinition,
						HistoryAccessOption.readCommit(resolvedCommit),
						createAssessmentEnvironment()
				)
		);
		var job = new ArchitectureGenerationJobRun(
				getUser().getUsername(),
				extractUserIp(servletRequest),
				DateTimeUtils.millisNow(),
				"AI architecture refinement",
				ArchitectureGenerationJobRun.GenerationRequest.refinement(
						resolvedCommit,
						architectureName,
						architectureXml,
						assessmentDescription,
						request.instructions()
				)
		);
		return scheduleGenerationJob(job);
	}

	/**
	 * Returns the current state of the given generation job.
	 */
	@GET
	@Path("jobs/{jobId}")
	@Operation(
			summary = "Get AI architecture generation job",
			description = "Returns the current state of the given architecture generation job: its status, the "
					+ "progress messages reported so far and, once the status is DONE, the generated architecture "
					+ "assessed in the format the architecture editor consumes.",
			tags = {"Architecture", "AI"})
	@RequiresProjectPermission({EProjectPermission.VIEW, EProjectPermission.EDIT_ARCHITECTURES})
	public ArchitectureGenerationJobDto getArchitectureGenerationJob(
			@Parameter(description = "The ID of the generation job.") @PathParam("jobId") String jobId
	) throws SolmeRioException {
		ArchitectureGenerationJobRun job = getOwnJob(jobId);
		// A job that has not reported progress yet, or whose progress was cleaned up, yields an
		// empty message list rather than an error.
		List<String> progressMessages = openProjectIndex(ArchitectureGenerationProgressIndex.class, null)
				.getProgress(jobId)
				.map(ArchitectureGenerationProgress::messages)
				.orElse(List.of());
		// The result is computed on every poll of a DONE job, so each call reassesses the
		// generated architecture against the requested commit.
		return new ArchitectureGenerationJobDto(
				job.getStatus(),
				progressMessages,
				job.getFailureReason().orElse(null),
				job.getFailureMessage().orElse(null),
				assessResult(job)
		);
	}

	/**
	 * Cancels the given generation job. A queued job will not start, a running job stops at the next AI model round
	 * trip.
	 */
	@DELETE
	@Path("jobs/{jobId}")
	@Operation(
			summary = "Cancel AI architecture generation job",
			description = "Cancels the given architecture generation job. A queued job will not start; a running job "
					+ "stops at the next AI model round trip. Has no effect on already finished jobs.",
			tags = {"Architecture", "AI"})
	@RequiresProjectPermission({EProjectPermission.VIEW, EProjectPermission.EDIT_ARCHITECTURES})
	public void cancelArchitectureGenerationJob(
			@Parameter(description = "The ID of the generation job.") @PathParam("jobId") String jobId
	) throws StorageException {
		ArchitectureGenerationJobRun job = getOwnJob(jobId);
		// Only unfinished jobs are set to CANCELED; finished ones keep their status so a late
		// cancel does not overwrite a result or failure.
		switch (job.getStatus()) {
			case DONE, FAILED, CANCELED -> {
				// Already finished, nothing to cancel.
			}
			case SCHEDULED, SETUP, RUNNING ->
					openProjectIndex(ArchitectureGenerationJobsIndex.class, null)
							.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.CANCELED));
			// A job stored without a status is treated as an invariant violation, not as an
			// unfinished job.
			case null -> throw new IllegalStateException(
					"Architecture generation job '%s' has no status!".formatted(jobId));
		}
	}

	/**
	 * Returns whether model routing selects a chat model for AI architecture modeling. The AI generation and
	 * refinement entry points are only available if so.
	 */
	@GET
	@Operation(
			operationId = "isArchitectureModelingModelConfigured",
			summary = "Returns whether a chat model is configured for AI architecture modeling",
			description = "Returns whether model routing selects a chat model for AI architecture modeling. The AI "
					+ "generation and refinement entry points are only available if so.",
			tags = {"Architecture", "AI"})
	@Path("model-configured")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiModelConfiguredDto isArchitectureModelingModelConfigured(@Context HttpServletRequest servletRequest) {
		boolean configured = aiModelProvider.hasChatModel(createChatModelParametersBuilder(EAiTask.ARCHITECTURE_MODELING, servletRequest)
				.build());
		return new AiModelConfiguredDto(configured, EAiTask.ARCHITECTURE_MODELING);
	}

	/**
	 * Ensures that a chat model is available for architecture modeling and resolves the given commit (the default
	 * head if none is given).
	 */
	private CommitDescriptor validateAndResolveCommit(
			@Nullable UnresolvedCommitDescriptor commit, HttpServletRequest servletRequest
	) throws SolmeRioException {
		var modelParameters = createChatModelParametersBuilder(
				EAiTask.ARCHITECTURE_MODELING,
				servletRequest
		).build();
		if (!aiModelProvider.hasChatModel(modelParameters)) {
			throw new InternalServerErrorException(
					"No AI chat model is available for architecture modeling (task "
							+ EAiTask.ARCHITECTURE_MODELING
							+ ").");
		}
		// A missing commit parameter falls back to the default head.
		return resolveExact(Objects.requireNonNullElse(commit, UnresolvedCommitDescriptor.DEFAULT_HEAD));
	}

	/**
	 * Records the job and schedules the {@link AiArchitectureGenerationTrigger} to take it up. Returns the ID of the
	 * created job for polling it.
	 */
	private String scheduleGenerationJob(ArchitectureGenerationJobRun job) throws StorageException {
		ArchitectureGenerationJobsIndex jobsIndex = openProjectIndex(ArchitectureGenerationJobsIndex.class, null);
		// Cleanup runs on every new job, so stale jobs and orphaned progress are removed only when
		// someone starts a new generation.
		cleanUpOldJobs(jobsIndex);
		// Stored as SCHEDULED before the scheduler is called, so the trigger always finds the job
		// in the index when it runs.
		jobsIndex.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED));

		// The job runs in the maintenance project with a privileged trigger; the target project
		// and job ID travel in the parameter.
		JobDescriptor jobDescriptor = JobDescriptor.forMaintenanceProject()
				.withPrivilegedTrigger(AiArchitectureGenerationTrigger.class)
				.withSchedulingReason(
						"AI architecture generation requested by user '%s'.".formatted(getUser().getUsername()))
				.withParameter(
						new AiArchitectureGenerationTrigger.JobParameter(getInternalProjectId(), job.getId()))
				.build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), jobDescriptor);
		return job.getId();
	}

	/**
	 * Removes jobs that were started before the retention period and the progress of jobs that no longer exist.
	 */
	private void cleanUpOldJobs(ArchitectureGenerationJobsIndex jobsIndex) throws StorageException {
		// Jobs started more than one day ago are removed regardless of status, so polling an older
		// job ID answers 404.
		jobsIndex.removeJobsStartedBefore(DateTimeUtils.millisNow() - JOB_RETENTION.toMillis());

		ArchitectureGenerationProgressIndex progressIndex = openProjectIndex(ArchitectureGenerationProgressIndex.class,
				null);
		var orphanedJobIds = new ArrayList<String>();
		// Progress whose job is gone, whether removed here or earlier, is collected and removed in
		// a single call.
		for (String jobId : progressIndex.getJobIdsWithProgress()) {
			if (jobsIndex.getJob(jobId) == null) {
				orphanedJobIds.add(jobId);
			}
		}
		// Skips the removal call when nothing is orphaned.
		if (!orphanedJobIds.isEmpty()) {
			progressIndex.removeProgress(orphanedJobIds);
		}
	}

	/**
	 * Assesses the generated architecture of a finished job against the requested commit. Returns {@code null} if
	 * the job has not finished successfully yet.
	 */
	private @Nullable GeneratedArchitectureDto assessResult(ArchitectureGenerationJobRun job) throws SolmeRioException {
		if (job.getStatus() != AsyncServiceJobRun.EJobStatus.DONE) {
			return null;
		}
		ArchitectureDefinition architecture = ArchitectureDefinitionReader.read(
				job.getRequest().architectureName(),
				Objects.requireNonNull(job.getGeneratedArchitectureXml())
		);
		ArchitectureAssessmentDto assessment = ArchitectureAssessmentComputer.computeAssessment(
				architecture,
				HistoryAccessOption.readCommit(job.getRequest().commit()),
				null,
				createAssessmentEnvironment()
		);
		return new GeneratedArchitectureDto(
				assessment,
				StringUtils.emptyIfNull(job.getSummary()),
				StringUtils.emptyIfNull(job.getModelName())
		);
	}

	private ArchitectureAssessmentComputer.AssessmentEnvironment createAssessmentEnvironment() {
		return new ArchitectureAssessmentComputer.AssessmentEnvironment(
				getProjectStorageSystem(),
				getGlobalStorageSystem(),
				getPermissions(),
				getUser(),
				getParallelTaskExecutor()
		);
	}

	/**
	 * Returns the given job, but only if the current user is also the one who started it.
	 */
	private ArchitectureGenerationJobRun getOwnJob(String jobId) throws StorageException {
		ArchitectureGenerationJobRun job = openProjectIndex(ArchitectureGenerationJobsIndex.class, null).getJob(jobId);
		// Jobs of other users are reported as not found rather than forbidden, so their IDs are
		// not confirmed to exist.
		if (job == null || !job.getUsername().equals(getUser().getUsername())) {
			throw new NotFoundException("No architecture generation job with ID " + jobId);
		}
		return job;
	}

	/**
	 * A missing body means no hints.
	 */
	private static @Nullable String extractHints(@Nullable ArchitectureRecoveryRequestParameters request) {
		return request == null ? null : request.hints();
	}

	/**
	 * Body of the {@code recover} call.
	 */
	public record ArchitectureRecoveryRequestParameters(@JsonProperty("hints") @Nullable String hints) {
	}

	/**
	 * Body of the {@code refine} call.
	 */
	public record ArchitectureRefinementRequestParameters(
			@JsonProperty @Nullable ArchitectureInfo architecture,
			@JsonProperty @Nullable String instructions
	) {
	}

	/**
	 * The current state of an architecture generation job.
	 *
	 * @param status           the status of the generation, identical to the underlying job's status.
	 * @param progressMessages the human-readable progress messages reported so far.
	 * @param failureReason    the reason why the generation failed, if it did.
	 * @param failureMessage   human-readable details about {@code failureReason}, if applicable.
	 * @param result           the generated architecture, set once {@code status} is {@code DONE}.
	 */
	public record ArchitectureGenerationJobDto(
			@JsonProperty AsyncServiceJobRun.EJobStatus status,
			@JsonProperty List<String> progressMessages,
			@JsonProperty ArchitectureGenerationJobRun.@Nullable EFailureReason failureReason,
			@JsonProperty @Nullable String failureMessage,
			@JsonProperty @Nullable GeneratedArchitectureDto result
	) {
	}

	/**
	 * The result of an architecture modeling job: the generated architecture assessed in the format the
	 * architecture editor consumes, the assistant's summary and the model's name.
	 */
	public record GeneratedArchitectureDto(
			@JsonProperty ArchitectureAssessmentDto assessment,
			@JsonProperty String summary,
			@JsonProperty String modelName
	) {
	}
}
