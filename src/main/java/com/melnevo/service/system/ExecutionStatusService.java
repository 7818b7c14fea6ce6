/*
 * Serves REST endpoints for system status: worker clusters enriched with the revision each busy
 * worker is processing, the queued analysis jobs of the caller's visible projects, counts of all
 * and delayed jobs, and cancelling a running trigger. Reads come from a global worker index and
 * from per-project progress and repository log indexes. The cancel path first records a critical
 * event and then sends a JSON message to the named worker through the service's message broker.
 * The queue endpoints delegate to public static variants that take the service info or index layer
 * and a project list as parameters. Projects that are null, being deleted or being reanalyzed are
 * skipped, and a storage failure for one project is logged and skipped instead of failing the
 * whole call.
 */
package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.run.worker.WorkerThread;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/**
 * REST API for an overview on jobs that are executed or scheduled for future execution.
 */
@Path("api/execution-status")
public class ExecutionStatusService extends ApiBase {

	/**
	 * Logs the storage errors that the per-project queue reads catch and skip.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected through the JAX-RS context and used only by writeCancelTriggerEvent to record
	 * cancel and abort actions against the affected project.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Retrieves the worker status info.
	 */
	@GET
	@Operation(summary = "Get worker status", description = "Retrieves the worker status info.", tags = "System")
	@Path("workers")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<WorkerClusterStatusDto> getWorkerStatus() throws StorageException {
		// Global index holding one status entry per worker cluster.
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);

		List<WorkerClusterStatusDto> result = new ArrayList<>();

		for (WorkerClusterStatus clusterStatus : workerIndex.getWorkerClusterStatusAccess().listAll()) {
			// Each DTO gets a lanes map with one entry for every EWorkerLane value, filled from
			// the cluster's lane status.
			result.add(WorkerClusterStatusDto.of(clusterStatus));
		}

		// Enrichment runs only after all DTOs are built; a StorageException from
		// appendRevisionInfo aborts the whole request.
		for (WorkerClusterStatusDto workerGroupStatus : result) {
			for (WorkerStatusDto worker : workerGroupStatus.getAllWorkers()) {
				appendRevisionInfo(worker);
			}
		}

		// Sorting by process ID gives a stable response order, whatever order the index lists
		// clusters in.
		result.sort(Comparator.comparing(WorkerClusterStatusDto::processId));
		return result;
	}

	/**
	 * Cancels a running trigger on the worker thread.
	 */
	@PUT
	@Operation(
			summary = "Cancel the provided trigger",
			description =
					"Cancels the provided trigger. " +
							"There are two steps of canceling a trigger. " +
							"The first is via a flag, the trigger has to look up and may cancel gracefully. " +
							"The second is via interrupt, where the trigger may be canceled at any operation, " +
							"which may lead to inconsistent data.",
			tags = "System"
	)
	@Path("workers/{workerId}/cancel")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void cancelTrigger(@PathParam("workerId") String workerId, CancelTriggerRequestBody body) {
		// The event is logged before the message is sent, so an exception while logging means no
		// message reaches the worker.
		writeCancelTriggerEvent(body);
		// The body's interrupt flag decides whether the worker gets a flag-based cancel or an
		// interrupt; the message is addressed by the workerId path parameter.
		serviceInfo.getMessageBroker().sendMessage(workerId, JsonUtils.serializeToJSON(
				new WorkerThread.Messages.CancelTriggerMessage(body.project(), body.taskName(), body.commit(),
						body.interrupt())));
	}

	/**
	 * Writes Critical Event Logging to {@link ICriticalEventLogger} for cancel trigger action.
	 */
	private void writeCancelTriggerEvent(CancelTriggerRequestBody body) {
		String action;
		// An interrupt is logged as "Abort" and a flag-based cancel as "Cancel", matching the two
		// cancellation steps described on the endpoint.
		if (body.interrupt()) {
			action = "Abort";
		} else {
			action = "Cancel";
		}

		// A null commit is formatted as the text "null"; for example, interrupt false and task "X"
		// give "Cancel trigger X for project <project> and commit null".
		String message = "%s trigger %s for project %s and commit %s".formatted(action, body.taskName(),
				body.project(), body.commit());
		criticalEventLogger.logCriticalEventMessage(body.project(), message);
	}

	/** A description of a solmerio job */
	public record JobDescriptorDto(@JsonProperty PublicProjectId publicProjectId, @JsonProperty TriggerId<?> triggerId,
								   @JsonProperty @Nullable CommitDescriptor schedulingCommit,
								   @JsonProperty @Nullable String parameter,
								   @JsonProperty Instant earliestExecutionTimestamp,
								   @JsonProperty @Nullable String requiredRevision) {

		/**
		 * Takes the project, trigger, commit, parameter and required revision from the job
		 * descriptor, but the earliest execution time from the scheduled job; the internal project
		 * ID is translated through the supplied lookup.
		 */
		static JobDescriptorDto of(ScheduledJob scheduledJob, Function<InternalProjectId, PublicProjectId> projectIdLookup) {
			JobDescriptor job = scheduledJob.getJob();
			return new JobDescriptorDto(projectIdLookup.apply(job.getInternalProjectId()), job.getTriggerId(),
					job.getSchedulingCommitDescriptor(), job.getParameter(), scheduledJob.getEarliestScheduleTime(),
					job.getRequiredRevision());
		}
	}

	/**
	 * Lists all analysis jobs that are currently waiting in the queue.
	 */
	@GET
	@Path("queue")
	@Operation(summary = "Get job queue", description = "Retrieves the entire job queue from all projects.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<JobDescriptorDto> extractJobQueue() throws StorageException {
		// Only projects visible under the caller's permissions are queried.
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		return extractJobQueue(serviceInfo, visibleProjects);
	}

	/**
	 * Extracts a list of queued jobs.
	 */
	public static List<JobDescriptorDto> extractJobQueue(IMelnevoServiceInfo serviceInfo,
			List<ProjectInfo> projects) throws StorageException {
		List<JobDescriptorDto> jobQueue = new ArrayList<>();

		for (ProjectInfo project : projects) {
			if (project == null || project.isDeletingOrReanalyzing()) {
				continue;
			}
			// Maps the internal project ID of each job to the public ID of the current project.
			Function<InternalProjectId, PublicProjectId> projectIdLookup = projectId -> {
				// A job whose internal ID differs from this project's raises
				// IllegalStateException, which the StorageException handler below does not catch,
				// so it fails the request.
				if (!Objects.equals(project.getInternalId(), projectId)) {
					throw new IllegalStateException(
							"Expected job for project %s bug got %s".formatted(project.getInternalId(), projectId));
				}
				return project.getPrimaryPublicId();
			};

			try {
				// The progress index is opened separately for each project, so a failure affects
				// only that project.
				AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(serviceInfo.getIndexLayer(), project.getInternalId());
				Set<ScheduledJob> jobs = progressIndex.createJobQueueSet();

				for (ScheduledJob job : jobs) {
					jobQueue.add(JobDescriptorDto.of(job, projectIdLookup));
				}
			} catch (StorageException e) {
				// The project's jobs are left out and the loop continues with the next project.
				LOGGER.error(e);
			}
		}

		// Jobs appear in project order, and within a project in the iteration order of its job
		// set.
		return jobQueue;
	}

	/**
	 * Uses the same visibility filter as the queue listing but returns only counts.
	 */
	@GET
	@Path("queue-size")
	@Operation(summary = "Get job queue size", description = "Retrieves size of the entire job queue from all projects.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public JobQueueCountWithDelayedJobs getJobQueueSize() throws StorageException {
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		return getJobQueueSize(serviceInfo.getIndexLayer(), visibleProjects);
	}

	/**
	 * Compute the sizes of all job queue
	 */
	public static JobQueueCountWithDelayedJobs getJobQueueSize(IndexLayer indexLayer, List<ProjectInfo> projects) {
		// One timestamp is captured for the whole call, so every project's delayed jobs are judged
		// against the same instant.
		Instant now = DateTimeUtils.now();

		// ZERO is the starting value for merge, so an empty project list yields (0, 0).
		JobQueueCountWithDelayedJobs jobQueueSizes = JobQueueCountWithDelayedJobs.ZERO;

		for (ProjectInfo project : projects) {
			// Counts are added field by field; for example (3, 1) merged with (2, 0) gives (5, 1).
			jobQueueSizes = jobQueueSizes.merge(getJobQueueSize(indexLayer, project, now));
		}

		return jobQueueSizes;
	}

	/**
	 * Compute the size of the job queue of the given project
	 */
	private static JobQueueCountWithDelayedJobs getJobQueueSize(IndexLayer indexLayer, ProjectInfo project, Instant now) {
		// Returning ZERO leaves the running totals unchanged for skipped projects.
		if (project == null || project.isDeletingOrReanalyzing()) {
			return JobQueueCountWithDelayedJobs.ZERO;
		}
		try {
			ProjectAnalysisProgressIndex projectProgressIndex = indexLayer.openNonHistorizedProjectIndex(
					ProjectAnalysisProgressIndex.class, project);
			Set<ScheduledJob> jobQueue = projectProgressIndex.createJobQueueSet();
			// A job counts as delayed only when its earliest schedule time is strictly after now;
			// for example, four queued jobs with one scheduled for later give (4, 1), and a job
			// due exactly now is not delayed.
			return new JobQueueCountWithDelayedJobs(jobQueue.size(),
					(int) jobQueue.stream().filter(job -> job.getEarliestScheduleTime().isAfter(now)).count());
		} catch (StorageException e) {
			LOGGER.error(e);
			// Storage errors count as zero so the other projects' totals are still returned.
			return JobQueueCountWithDelayedJobs.ZERO;
		}
	}

	/** Counts of solmerio jobs queued for execution */
	public record JobQueueCountWithDelayedJobs(@JsonProperty int numberOfAllJobs,
											   @JsonProperty int numberOfDelayedJobs) {

		/**
		 * Shared immutable start value for summing queue counts.
		 */
		private static final JobQueueCountWithDelayedJobs ZERO = new JobQueueCountWithDelayedJobs(0, 0);

		/**
		 * Merges two queue information's.
		 */
		private JobQueueCountWithDelayedJobs merge(JobQueueCountWithDelayedJobs other) {
			return new JobQueueCountWithDelayedJobs(numberOfAllJobs + other.numberOfAllJobs,
					numberOfDelayedJobs + other.numberOfDelayedJobs);
		}
	}

	/**
	 * Populates latest revision of command and commit information with additional data required for display.
	 *
	 * @param worker worker status with revision to expand
	 */
	private void appendRevisionInfo(WorkerStatusDto worker) throws StorageException {
		// Workers without a commit are left unchanged.
		if (worker.getCommit() == null) {
			return;
		}

		// A worker with a commit must carry a project ID; the assertion fails otherwise.
		CCSMAssert.isNotNull(worker.getProjectId(), "No project ID set for worker with commit: " + worker.getCommit());
		IndexLayer indexLayer = getIndexLayer();
		Optional<InternalProjectId> internalProjectId = indexLayer.openProjectIndex().tryResolveToInternalId(worker.getProjectId());

		// if project does not exist, we cannot accurately update the commit details
		if (internalProjectId.isEmpty()) {
			return;
		}

		RepositoryLogIndex logIndex = indexLayer.openProjectIndex(internalProjectId.get(), RepositoryLogIndex.class, null);
		// Looks up the repository log entry for the worker's commit; when none exists the worker
		// keeps its current data.
		RepositoryLogEntryAggregate logEntry = logIndex.getEntry(worker.getCommit());
		if (logEntry != null) {
			// Only the aggregate entry reduced to its primary connector is passed to the worker
			// DTO.
			worker.appendRevisionData(logEntry.toAggregateLogEntryWithPrimaryConnector());
		}
	}

}
