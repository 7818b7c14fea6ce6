package org.solmerio.engine.service.index;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.run.worker.WorkerThread;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service providing access to the execution status of trigger executions.
 */
@Path("api/execution-status")
public class ExecutionStatusService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Returns the worker status information, grouped by worker process id.
	 * 
	 * @throws StorageException
	 */
	@GET
	@Operation(summary = "Get worker status", description = "Retrieves the worker status info.", tags = "System")
	@Path("workers")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<WorkerGroupStatus> getWorkerStatus() throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);

		List<WorkerGroupStatus> result = new ArrayList<WorkerGroupStatus>();
		// One group is created per worker cluster status, i.e. per worker process.
		for (WorkerClusterStatus clusterStatus : workerIndex.getWorkerClusterStatusAccess().listAll()) {
			result.add(new WorkerGroupStatus(clusterStatus));
		}

		// append additional data that couldn't be added in the constructor
		for (WorkerGroupStatus workerGroupStatus : result) {
			for (WorkerStatus worker : workerGroupStatus.workers) {
				appendRevisionInfo(worker);
			}
		}

		// Sorting by process id gives a stable order across calls.
		result.sort(Comparator.comparing(WorkerGroupStatus::getProcessId));

		return result;
	}

	@PUT
	@Operation(summary = "Cancel the provided trigger", description = "Cancels the provided trigger. There are two steps of canceling a trigger. The first is via a flag, the trigger has to look up and may cancel gracefully. The second is via interrupt, where the trigger may be canceled at any operation, which may lead to inconsistent data.", tags = "System")
	@Path("workers/{workerId}/cancel")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void cancelTrigger(@PathParam("workerId") String workerId, CancelTriggerRequestBody body) {
		// The critical event is recorded before the cancel message is sent, so the request is
		// logged even if sending fails.
		writeCancelTriggerEvent(body);
		// Cancellation only sends a message to the worker; whether and when the trigger stops is
		// up to that worker, and interrupt selects the abrupt mode.
		serviceInfo.getMessageBroker().sendMessage(workerId, JsonUtils.serializeToJSON(
				new WorkerThread.Messages.CancelTriggerMessage(body.project, body.taskName, body.commit, body.interrupt)
		));
	}

	private void writeCancelTriggerEvent(CancelTriggerRequestBody body) {
		String actionString;
		// Interrupt requests are logged as aborts, flag-only requests as cancels.
		if (body.interrupt) {
			actionString = "Abort";
		} else {
			actionString = "Cancel";
		}
		String criticalEventMessage = "%s trigger %s for project %s and commit %s".formatted(actionString, body.taskName,
				body.project, body.commit);
		criticalEventLogger.setCriticalEventMessage(criticalEventMessage);
	}

	/**
	 * Request body for cancelling a trigger; commit may be null.
	 */
	public static class CancelTriggerRequestBody {
		@JsonProperty("project")
		private final PublicProjectId project;
		@JsonProperty("taskName")
		private final String taskName;
		@JsonProperty("commit")
		private final @Nullable CommitDescriptor commit;
		@JsonProperty("interrupt")
		private final boolean interrupt;

		@JsonCreator
		public CancelTriggerRequestBody(@JsonProperty("project") PublicProjectId project,
										@JsonProperty("taskName") String taskName,
										@JsonProperty("commit") @Nullable CommitDescriptor commit,
										@JsonProperty("interrupt") boolean interrupt) {
			this.project = project;
			this.taskName = taskName;
			this.commit = commit;
			this.interrupt = interrupt;
		}
	}

	/**
	 * Returns the entire job queue from all projects.
	 * 
	 * @throws StorageException
	 *             In case of a data access error.
	 */
	@GET
	@Path("queue")
	@Operation(summary = "Get job queue", description = "Retrieves the entire job queue from all projects.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<JobDescriptor> extractJobQueue() throws StorageException {
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		return extractJobQueue(serviceInfo, visibleProjects);
	}

	/**
	 * Returns the entire job queue from a given list of projects.
	 * 
	 * @throws StorageException
	 *             In case of a data access error.
	 */
	public static List<JobDescriptor> extractJobQueue(IMelnevoServiceInfo serviceInfo,
													  List<ProjectInfo> projects) throws StorageException {
		List<JobDescriptor> jobQueue = new ArrayList<>();
		for (ProjectInfo project : projects) {
			// Null projects and projects being deleted or reanalyzed are skipped, since their
			// queues are not meaningful.
			if (project == null || project.isDeletingOrReanalyzing()) {
				continue;
			}

			try {
				ProjectAnalysisProgressIndex projectProgressIndex = serviceInfo.getIndexLayer()
						.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project);
				// The queue is read directly from the durable set named after the job queue class,
				// so it must match the name the job queue uses for its storage.
				DurableSet<ScheduledJob> jobs = projectProgressIndex.createLocalDurableSet(JobQueue.class.getSimpleName());
				jobs.forEach(scheduledJob -> {
					// Each job is copied with the public project id and its earliest schedule
					// time, so the listing shows which project it belongs to and when it may run.
					JobDescriptor job = scheduledJob.getJob()
							.copyWithProjectIdAndScheduleTimestamp(project.getPrimaryPublicId(),
									scheduledJob.getEarliestScheduleTimestamp());
					jobQueue.add(job);
				});
			} catch (StorageException e) {
				// A project whose index cannot be read is logged and skipped, so one broken
				// project does not hide the queues of the others.
				LOGGER.error(e);
			}
		}
		return jobQueue;
	}

	/**
	 * Returns the number of all scheduled jobs and delayed jobs in the entire job queue from all projects.
	 * 
	 * @throws StorageException
	 *             In case of a data access error.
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
	 * Returns the number of all scheduled jobs and delayed jobs in the entire job queue from all given projects.
	 * Projects whose index cannot be read are logged and skipped.
	 */
	public static JobQueueCountWithDelayedJobs getJobQueueSize(IndexLayer indexLayer, List<ProjectInfo> projects) {
		// Using a set means identical scheduled jobs across projects are counted once.
		Set<ScheduledJob> jobs = new HashSet<>();
		for (ProjectInfo project : projects) {
			if (project == null || project.isDeletingOrReanalyzing()) {
				continue;
			}

			try {

				ProjectAnalysisProgressIndex projectProgressIndex = indexLayer.openNonHistorizedProjectIndex(
						ProjectAnalysisProgressIndex.class, project);
				jobs.addAll(projectProgressIndex.createLocalDurableSet(JobQueue.class.getSimpleName()));

			} catch (StorageException e) {
				LOGGER.error(e);
			}
		}

		// A single time snapshot is used so every job is judged as delayed against the same
		// instant.
		long now = System.currentTimeMillis();

		// @formatter:off
		JobQueueCountWithDelayedJobs jobQueueSizes = new JobQueueCountWithDelayedJobs(
			jobs.size(),
			jobs.stream()
				.filter(scheduledJob -> scheduledJob.getEarliestScheduleTimestamp() > now)
				.collect(Collectors.toSet()).size()
		);
		// @formatter:on

		return jobQueueSizes;
	}

	/**
	 * If the worker has an active commit, appends the corresponding revision data by querying the repository log
	 * index.
	 * 
	 * @throws StorageException
	 *             in case of data access failures.
	 */
	private void appendRevisionInfo(WorkerStatus worker) throws StorageException {
		if (worker.commit != null) {
			// A worker with a commit is expected to also carry a project id.
			CCSMAssert.isNotNull(worker.projectId, "No project ID set for worker with commit: " + worker.commit);

			IndexLayer indexLayer = getIndexLayer();

			Optional<InternalProjectId> internalProjectId = indexLayer.openProjectIndex()
					.tryResolveToInternalId(worker.projectId);

			// The project may have been deleted since the worker reported its status; then no
			// revision data is added.
			if (internalProjectId.isEmpty()) {
				return;
			}

			RepositoryLogIndex logIndex = indexLayer.openProjectIndex(internalProjectId.get(),
					RepositoryLogIndex.class, null);

			RepositoryLogEntryAggregate logEntry = logIndex.getEntry(worker.commit);
			// Without a log entry for the commit, repository identifier and revision stay null.
			if (logEntry != null) {
				worker.appendRevisionData(logEntry.toAggregateLogEntryWithPrimaryRepository());
			}
		}
	}

	/** Worker status info for a group of workers of the same worker process. */
	private static class WorkerGroupStatus {

		/** The worker process id. */
		@JsonProperty("processId")
		private final String processId;

		/** The worker status for each worker thread of all workers from that group. */
		@JsonProperty("workers")
		private final List<WorkerStatus> workers = new ArrayList<>();

		/** The workloadPercentage between 0 and 1. */
		@JsonProperty("utilization")
		private final double utilization;

		/** Current size of the job queue */
		@JsonProperty("jobQueueSize")
		private final int jobQueueSize;

		private WorkerGroupStatus(WorkerClusterStatus clusterStatus) {
			this.processId = clusterStatus.getProcessId();
			// Guards against a zero worker count; with no workers the utilization is the load
			// divided by 1.
			this.utilization = clusterStatus.getWorkerLoad() / Math.max(1, clusterStatus.getWorkerCount());
			this.jobQueueSize = clusterStatus.getJobQueueSize();

			// count helpers
			Map<String, WorkerClusterStatus.WorkerThreadStatus> threadStatusByWorkerId = new HashMap<>();
			CounterSet<String> supportersByWorkerId = new CounterSet<>();
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				threadStatusByWorkerId.put(threadStatus.getWorkerId(), threadStatus);
				if (threadStatus.getSupportedWorker() != null) {
					supportersByWorkerId.inc(threadStatus.getSupportedWorker());
				}
			}

			// create actual status
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				// Independent workers report how many threads support them; supporting threads
				// instead mirror the job data of the worker they support.
				if (threadStatus.getSupportedWorker() == null) {
					WorkerStatus workerStatus = new WorkerStatus(threadStatus,
							supportersByWorkerId.getValue(threadStatus.getWorkerId()));
					workers.add(workerStatus);
				} else {
					WorkerStatus supportingWorkerStatus = new WorkerStatus(threadStatus,
							threadStatusByWorkerId.get(threadStatus.getSupportedWorker()));
					workers.add(supportingWorkerStatus);
				}

			}
		}

		private String getProcessId() {
			return processId;
		}
	}

	/**
	 * The status of an individual worker.
	 */
	private static class WorkerStatus {

		/** Worker id. */
		@JsonProperty("workerId")
		private final String workerId;

		/** Duration that the worker is running in milliseconds. */
		@JsonProperty("jobRuntime")
		private final long jobRuntime;

		/** Project id of the current job. May be null. */
		@JsonProperty("primaryProjectId")
		private final @Nullable PublicProjectId projectId;

		/** Task name of the current job. May be null. */
		@JsonProperty("taskName")
		private final @Nullable String taskName;

		/** The commit descriptor for the currently processed commit. May be null. */
		@JsonProperty("commit")
		private final @Nullable CommitDescriptor commit;

		/** The repository identifier of the current job, null if no commit is set. */
		@JsonProperty("repositoryIdentifier")
		private @Nullable String repositoryIdentifier;

		/** The revision of the current job, null if no commit is set. */
		@JsonProperty("revision")
		private @Nullable String revision;

		/** Number of additional workers supporting this worker. */
		@JsonProperty("additionalWorkers")
		private final int additionalWorkers;

		/** If this worker is supporting another worker, this field contains the supported workers worker id. */
		@JsonProperty("supportedWorker")
		private final @Nullable String supportedWorker;

		/** Whether the current job of the worker can be canceled. */
		@JsonProperty("cancelable")
		private final boolean cancelable;

		/** The workers run status. */
		@JsonProperty("runStatus")
		private final EWorkerRunStatus runStatus;

		/** Constructor for non-supporting workers. */
		public WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus, int additionalWorkers) {
			// A non-supporting worker reports its own job data and no supported worker.
			this(threadStatus, threadStatus.getWorkerId(), threadStatus.getStartTimestamp(), null, additionalWorkers);
		}

		/** Constructor for supporting workers. */
		public WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus,
				WorkerClusterStatus.WorkerThreadStatus supportedThreadStatus) {
			// Job fields come from the supported thread, but id and runtime come from the
			// supporting thread itself, and it reports zero additional workers.
			this(supportedThreadStatus, threadStatus.getWorkerId(), threadStatus.getStartTimestamp(),
					threadStatus.getSupportedWorker(), 0);
		}

		private WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus, String workerId, long startTimestamp,
				@Nullable String supportedWorker, int additionalWorkers) {
			this.workerId = workerId;
			// Runtime is measured from the start timestamp to the moment the status is built, in
			// milliseconds.
			this.jobRuntime = System.currentTimeMillis() - startTimestamp;
			this.projectId = threadStatus.getProjectId();

			// Administrative phase names are hidden by reporting no task name.
			if (threadStatus.getTaskName() != null && !WorkerThread.isAdministrativePhaseName(threadStatus.getTaskName())) {
				this.taskName = threadStatus.getTaskName();
			} else {
				this.taskName = null;
			}
			this.commit = threadStatus.getCommit();
			this.supportedWorker = supportedWorker;
			this.additionalWorkers = additionalWorkers;
			this.runStatus = EWorkerRunStatus.of(threadStatus.getRunState());
			this.cancelable = threadStatus.isCancelable();
		}

		private void appendRevisionData(RepositoryLogEntry logEntry) {
			repositoryIdentifier = logEntry.getRepositoryIdentifier();
			revision = logEntry.getRevision();
		}


		/**
		 * The current run state of the worker.
		 */
		@ExportToTypeScript
		public enum EWorkerRunStatus {

			/** Corresponds to {@link WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus#IDLE}. */
			IDLE,

			/** Corresponds to {@link WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus#RUNNING}. */
			RUNNING,

			/** Corresponds to {@link WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus#CANCELED}. */
			CANCELED,

			/** Corresponds to {@link WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus#ABORTED}. */
			ABORTED;

			/** Maps the given worker thread run status to the corresponding worker run status. */
			public static EWorkerRunStatus of(WorkerClusterStatus.WorkerThreadStatus.EWorkerThreadRunStatus workerRunStatus) {
				// The switch covers every run state one to one, so a new run state must be added
				// here as well.
				return switch (workerRunStatus) {
					case IDLE -> IDLE;
					case RUNNING -> RUNNING;
					case CANCELED -> CANCELED;
					case ABORTED -> ABORTED;
				};
			}
		}

	}

	/** Size of the job queue. */
	public record JobQueueCountWithDelayedJobs(@JsonProperty("numberOfAllJobs") int numberOfAllJobs,
											   @JsonProperty("numberOfDelayedJobs") int numberOfDelayedJobs) {
		@JsonProperty("numberOfAllJobs")
		@Override
		public int numberOfAllJobs() {
			return numberOfAllJobs;
		}

		@JsonProperty("numberOfDelayedJobs")
		@Override
		public int numberOfDelayedJobs() {
			return numberOfDelayedJobs;
		}
	}

}
