package org.solmerio.engine.index.run.worker;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import com.melnevo.core.analysis.trigger.MultiThreadedTriggerBase;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ETriggerExecutionResult;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.WorkerLogData;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.scheduling.JobCompletionSupport;
import org.solmerio.engine.index.run.scheduling.ProjectDiscoveryHelper;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingData;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The main worker loop. Each worker thread is responsible for finding new jobs,
 * executing them and reporting their results.
 */
public class WorkerThread extends ShutdownManagerAwareThread {

	/**
	 * The names of the phases in which a worker administrates (e.g. searches jobs) instead of analyzing; while in such a
	 * phase, the worker reports the phase name as its task.
	 */
	private static final Set<String> ADMINISTRATIVE_PHASE_NAMES = Set.of("project discovery", "progress reporting",
			"periodic job scheduling", "dead connector check", "job search", "job execution", "job progress update",
			"Waiting for valid license");

	/** Whether the given task name is the name of an administrative phase of a worker (and not of a trigger). */
	public static boolean isAdministrativePhaseName(String taskName) {
		return ADMINISTRATIVE_PHASE_NAMES.contains(taskName);
	}

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Flag that only enables logging of performance details if set */
	public static final boolean LOG_PERFORMANCE_DETAILS = EFeatureToggle.ENABLE_LOG_PERFORMANCE_DETAILS
			.isEnabled();

	/**
	 * Flag that only enables logging of performance details for the scheduler if
	 * set. This flag will always be 'false' if {@link #LOG_PERFORMANCE_DETAILS}
	 * is 'false'.
	 */
	private static final boolean LOG_SCHEDULER_PERFORMANCE_DETAILS = LOG_PERFORMANCE_DETAILS
			&& EFeatureToggle.ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS.isEnabled();

	/** Maximum time we will sleep. */
	private static final int MAX_SLEEP_TIME_MILLIS = 200;

	/** The ID of the current worker. */
	private final String workerId;

	/** The lane of the worker, which determines the jobs it takes. */
	private final EWorkerLane lane;

	/** The CDI container that creates the privileged triggers. */
	private final ScopedSeContainer cdiContainer;

	/** The executor for the parallel tasks of the executed steps. */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** The executor of the job that runs at the moment, or null. */
	private volatile @Nullable WorkerJobExecutor currentJobExecutor;

	/** Holds the status of the current worker cluster. */
	private final WorkerClusterStatus clusterStatus;

	/** Our current status. */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/** The global mutable ID generator */
	private final DurableIdGenerator idGenerator;

	/** The instance's configuration. */
	private final InstanceConfiguration instanceConfiguration;

	/** Temp directory used by this worker thread. */
	private final File tempDirectory;

	/** Whether the thread may be interrupted at the moment. */
	private boolean mayBeInterrupted = false;

	/** Shut down manager lock. */
	private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/** The time we will sleep between steps. */
	private long sleepDelayMillis = 1;

	/**
	 * The index layer for opening updatable resource indices to receive (partial)
	 * results from jobs
	 */
	private final IndexLayer indexLayer;

	/** The global worker index. */
	private final WorkerIndex workerIndex;

	/** The application-wide delta store. */
	private final DeltaIndex deltaIndex;

	/** The global project index. */
	private final ProjectIndex projectIndex;

	/** The global performance metrics index. */
	private final PerformanceMetricsIndex performanceMetricsIndex;

	/**
	 * Lock provider instance used to guard concurrent execution of jobs for the
	 * same trigger-resource-pair.
	 */
	private final ILockProvider lockProvider;

	/**
	 * The worker's scheduling data for all currently running, schedulable
	 * projects, including triggers and helper classes.
	 */
	private final SchedulingData schedulingData;

	/** Helper class for logging and profiling state and changes. */
	private final WorkerThreadProfilingHelper profilingHelper;

	/**
	 * Callback to wake up other potentially sleeping workers after a job has been
	 * finished.
	 */
	private final Runnable workerWakeupAction;

	/** Constructor. */
	public WorkerThread(String workerId, EWorkerLane lane, WorkerClusterStatus clusterStatus,
			InstanceConfiguration instanceConfiguration, IndexLayer indexLayer,
			ILockProvider lockProvider, SchedulingData schedulingData, DurableIdGenerator idGenerator,
			ScopedSeContainer cdiContainer, IParallelTaskExecutor parallelTaskExecutor,
			Runnable workerWakeupAction) throws StorageException {
		setName("Melnevo Worker " + workerId);
		setDaemon(true);

		this.workerId = workerId;
		this.lane = lane;
		this.cdiContainer = cdiContainer;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.clusterStatus = clusterStatus;
		this.threadStatus = clusterStatus.createThreadStatus(workerId, lane);
		this.instanceConfiguration = instanceConfiguration;

		this.indexLayer = indexLayer;
		workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		deltaIndex = indexLayer.openGlobalIndex(DeltaIndex.class);
		projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		performanceMetricsIndex = indexLayer.openGlobalIndex(PerformanceMetricsIndex.class);
		this.lockProvider = lockProvider;
		this.schedulingData = schedulingData;
		this.idGenerator = idGenerator;
		this.workerWakeupAction = workerWakeupAction;
		this.profilingHelper = new WorkerThreadProfilingHelper(workerId, threadStatus, indexLayer);

		setPriority(Thread.MIN_PRIORITY + 3); // slightly lower than normal
												// (which is 5)

		tempDirectory = new File(FileSystemUtils.getTmpDir(), workerId);
		// On failure the whole instance is shut down rather than letting jobs run without a
		// writable temp directory; the constructor itself still returns normally.
		try {
			FileSystemUtils.ensureDirectoryExists(tempDirectory);
		} catch (IOException e) {
			LOGGER.fatal("Could not create temporary directory " + tempDirectory + ": " + e.getMessage(), e);
			ShutdownManager.getInstance().shutdown();
		}

		// The hook runs even if creating the directory failed; cleanTempDir checks isDirectory
		// first, so a missing directory is simply skipped.
		ShutdownManager.getInstance().addShutdownHook(() -> cleanTempDir(tempDirectory));

		// Requests to cancel the running job are sent to the worker's id (see Messages).
		indexLayer.getMessageBroker().registerListener(workerId, this::handleMessage);
	}

	/** Handles a message sent to this worker: cancels the running job if the message names it. */
	private void handleMessage(String message) {
		Messages.CancelTriggerMessage cancelMessage;
		try {
			cancelMessage = JsonUtils.deserializeFromJson(message, Messages.CancelTriggerMessage.class);
		} catch (JsonSerializationException e) {
			LOGGER.error("Worker " + workerId + " received an invalid message: " + message, e);
			return;
		}
		WorkerJobExecutor executor = currentJobExecutor;
		MultiThreadedTriggerBase runningStep = executor == null ? null : executor.getRunningStep();
		if (runningStep == null || !threadStatus.isCancelable()
				|| !Objects.equals(cancelMessage.project(), threadStatus.getProjectId())
				|| !Objects.equals(cancelMessage.taskName(), threadStatus.getTaskName())
				|| !Objects.equals(cancelMessage.commit(), threadStatus.getCommit())) {
			LOGGER.warn("Worker " + workerId + " does not run the job to cancel: " + message);
			return;
		}
		LOGGER.info("Canceling job " + threadStatus.getTaskName() + " on worker " + workerId);
		threadStatus.markCanceled(cancelMessage.interrupt());
		runningStep.cancel(cancelMessage.interrupt());
	}

	/** The messages a worker receives on the message channel named by its id. */
	public static final class Messages {

		private Messages() {
			// holder
		}

		/**
		 * Asks the worker to cancel the job it runs for the given task (trigger name) of the given project and
		 * commit: the job stops at its next cancellation check, or at once if it is interrupted.
		 */
		public record CancelTriggerMessage(PublicProjectId project, String taskName, @Nullable CommitDescriptor commit,
				boolean interrupt) {
		}
	}

	/** {@inheritDoc} */
	@Override
	public void loop() {

		// Blocks every loop iteration until a license is valid, so no scheduling or job execution
		// happens while unlicensed.
		waitForValidLicense();

		// begin with busy phase so overall time is fully tracked
		threadStatus.getOverallBusyTimer().beginBusyPhase();

		// Any throwable is caught so one failed iteration never ends the worker; the sleep below
		// still runs and the next loop call retries.
		try {
			boolean hadWork = performWork();

			// Work found resets the delay to 0 so the next iteration starts at once; idle
			// iterations back off, see determineNewSleepDelay.
			sleepDelayMillis = determineNewSleepDelay(hadWork, sleepDelayMillis);

		} catch (Throwable t) {
			// catch any exception or error to ensure that the thread continues working
			String message = "Fatal error in worker thread: " + t.getMessage();
			LOGGER.error(message, t);
			logFatalErrorInWorkerLog(message, t);
		}

		threadStatus.getOverallBusyTimer().beginWaitingPhase();
		// The flag is set only around the sleep, so interruptIfPossible can wake the thread from
		// sleeping but never interrupts it while it is doing work or I/O.
		synchronized (this) {
			mayBeInterrupted = true;
		}
		ThreadUtils.sleep(sleepDelayMillis);
		synchronized (this) {
			mayBeInterrupted = false;
		}

		// Clear any interrupted status from sleep, so we can stay in the
		// long-running worker loop
		Thread.interrupted();
	}

	/** Log a fatal error in the worker log. */
	private void logFatalErrorInWorkerLog(String format, Throwable t) {
		try {
			WorkerLogIndex workerLogIndex = indexLayer.openGlobalIndex(WorkerLogIndex.class);
			long time = System.currentTimeMillis();
			LoggingEventTransport loggingEvent = new LoggingEventTransport(
					format + "\n" + StringUtils.obtainStackTrace(t), ELogLevel.FATAL, time);
			// The worker log entry needs a job and commit, so a fixed maintenance job and an
			// unbranched commit at timestamp 1 stand in for the failed iteration, which has
			// neither.
			CommitDescriptor commit = CommitDescriptor.createUnbranchedDescriptor(1L);
			JobDescriptor job = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
					ETriggerType.PRIVILEGED, getClass().getName(), null, false, "perform work", false);

			WorkerLogData workerLogData = WorkerLogData.create(workerId, time, job, commit,
					Collections.singletonList(loggingEvent), Collections.emptyList(),
					ETriggerExecutionResult.FAILED_BADLY);
			workerLogIndex.insertWorkerLog(workerLogData);
		} catch (StorageException e) {
			LOGGER.error("Error writing worker log: " + e.getMessage(), e);
		}
	}

	/**
	 * Determines the new sleep delay given whether the worker had work this delay
	 * and the old sleep delay. Exposed for testing only.
	 */
	@VisibleForTesting
	protected long determineNewSleepDelay(boolean hadWork, long currentSleepDelay) {
		// Idle backoff from a delay of 0 or 1 goes 10, 20, 40, 80, 160, then stays at 200 ms; one
		// productive iteration drops it straight back to 0.
		if (hadWork) {
			return 0;
		}

		// always at least 5 and doubled each time, capped at the maximum
		return Math.min(MAX_SLEEP_TIME_MILLIS, 2 * Math.max(5, currentSleepDelay));
	}

	/** Interrupts the thread if it is currently sleeping between steps. */
	public void interruptIfPossible() {
		// Checked and acted on under the same monitor as loop() so the flag cannot change between
		// the check and the interrupt.
		synchronized (this) {
			if (mayBeInterrupted) {
				interrupt();
			}
		}
	}

	/**
	 * Performs work.
	 * 
	 * @return <code>true</code> if any type of work could be performed.
	 */
	private boolean performWork() {
		boolean hadWork = false;

		// The scheduling timer covers discovery, reporting, periodic scheduling, dead connector
		// check and job search; it stops before jobs execute.
		threadStatus.getSchedulingTimer().beginBusyPhase();

		if (schedulingData.isProjectDiscoveryNeeded()) {
			runProjectDiscovery();
			hadWork = true;
		}

		if (schedulingData.isProgressReportingNeeded()) {
			runProgressReporting();
			hadWork = true;
		}

		// Note: periodic job scheduling is guarded by a global cluster lock
		if (runPeriodicJobScheduling()) {
			hadWork = true;
		}

		// Note: dead connector check is guarded by a global cluster lock
		if (schedulingData.isDeadConnectorCheckNeeded() && runDeadConnectorCheck()) {
			hadWork = true;
		}

		// Extracted jobs are already assigned to this worker, so each one must be processed here
		// even if others fail.
		List<ScheduledJob> extractedJobs = findNextJobs();

		// scheduling is done, end the busy phase of the scheduling timer
		threadStatus.getSchedulingTimer().beginWaitingPhase();

		if (!extractedJobs.isEmpty()) {
			hadWork = true;

			for (ScheduledJob job : extractedJobs) {
				boolean deleted = processJob(job);

				// For a deleted project the scheduling data has already been invalidated, so
				// publishing progress would recreate it via getOrCreate.
				if (!deleted) {
					// only publish job progress if project still exists
					publishJobProgress(job);

					// wake up other workers
					workerWakeupAction.run();
				}
			}
		}

		return hadWork;
	}

	/** Run project discovery on all projects known to the global project index. */
	private void runProjectDiscovery() {
		profilingHelper.startPhase("project discovery", null);
		try {
			new ProjectDiscoveryHelper(projectIndex, schedulingData, lockProvider).runProjectDiscovery();
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}
		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Run progress reporting */
	private void runProgressReporting() {

		profilingHelper.startPhase("progress reporting", null);

		try {
			clusterStatus.prepareDataForPersistence(schedulingData.getOverallJobQueueSize());
			workerIndex.getWorkerClusterStatusAccess().persistClusterStatus(clusterStatus);
			performanceMetricsIndex.recordMetrics(System.currentTimeMillis(), clusterStatus,
					schedulingData.getCompletedRevisionSupport());
		} catch (StorageException e) {
			profilingHelper.reportError(e);
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/**
	 * Runs the periodic job scheduling, if the global cluster lock was acquired.
	 * 
	 * @return true if any work was performed
	 */
	private boolean runPeriodicJobScheduling() {
		Lock lock = clusterStatus.getPeriodicJobSchedulingLock();
		// tryLock makes this non-blocking: only one worker in the cluster does periodic scheduling
		// at a time, and the others just skip it this round.
		if (!lock.tryLock()) {
			// lock is held by other worker thread
			return false;
		}
		try {
			boolean hadWork = false;

			// run through all relevant periodic scheduling ticks
			for (int tick : schedulingData.getPeriodicSchedulingTicks()) {
				// Each tick is a separate phase, and other workers are woken after each one so
				// newly scheduled jobs get picked up quickly.
				runPeriodicJobScheduling(tick);
				hadWork = true;
			}

			return hadWork;
		} finally {
			lock.unlock();
		}
	}

	/** Runs the periodic job scheduling for all loaded projects. */
	private void runPeriodicJobScheduling(int tick) {
		profilingHelper.startPhase("periodic job scheduling", null);

		schedulingData.runOnAllProjects(
				projectData -> projectData.runWithPeriodicJobSupport(periodicJobSupport -> {
					try {
						// A storage failure in one project is reported and the remaining projects
						// are still scheduled.
						periodicJobSupport.schedulePeriodicJobs(tick, false);
					} catch (StorageException e) {
						profilingHelper.setProjectId(projectData.getInternalProjectId().toString());
						profilingHelper.reportError(e);
					}
		}));

		workerWakeupAction.run();

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Checks for dead connectors in all loaded projects. */
	private boolean runDeadConnectorCheck() {
		// Shares the periodic scheduling lock, so the dead connector check never runs concurrently
		// with periodic scheduling on any worker.
		Lock lock = clusterStatus.getPeriodicJobSchedulingLock();
		if (!lock.tryLock()) {
			// lock is held by other worker thread
			return false;
		}
		try {
			profilingHelper.startPhase("dead connector check", null);
			schedulingData.runOnAllProjects(projectData -> {
				try {
					projectData.runDeadConnectorCheck();
				} catch (StorageException e) {
					profilingHelper.setProjectId(projectData.getInternalProjectId().toString());
					profilingHelper.reportError(e);
				}
			});
			// The timestamp is updated even if some projects failed, so failing projects do not
			// make the check run again every iteration.
			schedulingData.updateLastDeadConnectorCheckTimesteamp();
		} finally {
			lock.unlock();
			profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
		}

		// Reports work whenever the lock was acquired, even if every project check failed.
		return true;
	}

	/** Finds next jobs. */
	private List<ScheduledJob> findNextJobs() {
		profilingHelper.startPhase("job search", null);

		List<ScheduledJob> extractedJobs = new ArrayList<>();
		ProjectSchedulingFilter filter;

		try {
			// Without the filter no project can be chosen, so the search ends with an empty list
			// and the iteration counts as idle unless earlier steps had work.
			filter = workerIndex.getSchedulingFilterAccess().get();
		} catch (StorageException e) {
			profilingHelper.reportError(e);
			return extractedJobs;
		}

		// try to find a job from the loaded projects; only the first iteration
		// passes true as the second argument to the project lookup
		int maxAttempts = schedulingData.getProjectCount() + 1;
		// At most one job is extracted per iteration; the extra attempt beyond the project count
		// allows every project to be tried once more after the first, differently flagged lookup.
		for (int i = 0; i < maxAttempts && extractedJobs.isEmpty(); i++) {

			Optional<ProjectSchedulingData> projectSchedulingData = schedulingData
					.getNextProject(lane, filter, i == 0);

			if (projectSchedulingData.isPresent()) {
				// Errors are reported per project and the search moves on to the next unlocked
				// project.
				projectSchedulingData.get().runWithSchedulingHelper(schedulingHelper -> {
					try {
						Optional<ScheduledJob> extractedScheduledJob = schedulingHelper
								.extractAndAssignNextJob(lane);
						extractedScheduledJob.ifPresent(extractedJobs::add);
					} catch (StorageException | TriggerCompilationException e) {
						profilingHelper.setProjectId(schedulingHelper.getInternalProjectId().toString());
						profilingHelper.reportError(e);
					}
				});
			}
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
		return extractedJobs;
	}

	/**
	 * Processes the given job. This includes executing the job, reporting results
	 * back to the central job queue, persisting job results and logs.
	 * 
	 * @return {@code true} if the processed project was deleted
	 */
	private boolean processJob(ScheduledJob scheduledJob) {

		profilingHelper.startPhase("job execution", scheduledJob.getProjectName());
		threadStatus.startTask(resolvePublicProjectId(scheduledJob), scheduledJob.getTriggerName(),
				scheduledJob.getSchedulingCommit());

		try {
			return processJobWithoutErrorHandling(scheduledJob);
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		} finally {
			// The job execution may have entered a no shutdown region; leaving it here on every
			// path, including exceptions, keeps a failed job from blocking shutdown.
			if (shutdownLock.isInNoShutdownRegion()) {
				shutdownLock.exitNoShutdownRegion();
			}
			// Job execution is never persisted as a scheduling performance detail, regardless of
			// the logging toggles.
			profilingHelper.endPhase(false);
		}

		// Reached only after a reported error, which is treated as "project not deleted" so
		// progress is still published.
		return false;
	}

	/** Returns the public id of the project of the given job, or null if it cannot be resolved. */
	private @Nullable PublicProjectId resolvePublicProjectId(ScheduledJob scheduledJob) {
		if (SchedulingConstants.isMaintenance(scheduledJob.getJob().getInternalProjectId())) {
			return SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID;
		}
		try {
			return indexLayer.resolveToPrimaryPublicProjectId(scheduledJob.getJob().getInternalProjectId());
		} catch (StorageException | RuntimeException e) {
			LOGGER.warn("Could not resolve the project of job " + scheduledJob + ": " + e.getMessage());
			return null;
		}
	}

	/** Executes job and persists result. */
	private boolean processJobWithoutErrorHandling(ScheduledJob scheduledJob)
			throws StorageException, TriggerCompilationException {
		JobExecutionResult executionResult = executeJob(scheduledJob);

		if (executionResult.isDeleted()) {
			// if project was deleted we can remove it from the local state
			// immediately rather than waiting for the project discovery job
			schedulingData.invalidateProject(scheduledJob.getJob().getInternalProjectId());
			return true;
		}

		schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getJob().getInternalProjectId())
				.runWithPeriodicJobSupport(periodicJobSupport -> {
					try {
						// A true result from completeJob means the project's local state is stale
						// and is dropped so it is rebuilt on next use.
						if (new JobCompletionSupport(scheduledJob.getJob().getInternalProjectId(), deltaIndex,
								periodicJobSupport, indexLayer).completeJob(scheduledJob, executionResult)) {
							schedulingData.invalidateProject(scheduledJob.getJob().getInternalProjectId());
						}
					} catch (StorageException | TriggerCompilationException e) {
						// Persisting failures are logged but not rethrown, so the job still counts
						// as processed and progress is published.
						LOGGER.error("Critical error while persisting results for job " +
								scheduledJob.getJob() + ": " + e.getMessage(), e);
					}
		});

		return false;
	}

	/** Executes the job. */
	@VisibleForTesting
	protected JobExecutionResult executeJob(ScheduledJob scheduledJob) throws StorageException, TriggerCompilationException {
		// A new executor is built per job; the trigger cache comes from the project's scheduling
		// data, creating that entry if needed.
		WorkerJobExecutor jobExecutor = new WorkerJobExecutor(workerId, instanceConfiguration, indexLayer, deltaIndex,
				projectIndex,
				schedulingData.getOrCreateProjectSchedulingData(scheduledJob.getJob().getInternalProjectId())
						.getTriggerCache(),
				lockProvider, tempDirectory, shutdownLock, idGenerator, cdiContainer, parallelTaskExecutor,
				threadStatus::startJob);
		currentJobExecutor = jobExecutor;
		try {
			return jobExecutor.executeJob(scheduledJob);
		} finally {
			currentJobExecutor = null;
		}
	}

	/**
	 * Publishes new progress for the given project.
	 */
	private void publishJobProgress(ScheduledJob job) {
		profilingHelper.startPhase("job progress update", job.getProjectName());

		try {
			ProjectSchedulingData projectData = schedulingData
					.getOrCreateProjectSchedulingData(job.getJob().getInternalProjectId());
			projectData.runWithSchedulingHelper(schedulingHelper -> {
						try {
							projectData.getProgressPublisher().publishProgress(job);
						} catch (StorageException e) {
							LOGGER.error("Failure during publishing of project progress: " + e.getMessage(), e);
						}
			});
		} catch (StorageException | TriggerCompilationException e) {
			profilingHelper.reportError(e);
		}

		profilingHelper.endPhase(LOG_SCHEDULER_PERFORMANCE_DETAILS);
	}

	/** Cleans the directory used for temporary files; a failure is logged. */
	static void cleanTempDir(File tempDirectory) {
		if (tempDirectory.isDirectory()) {
			try {
				FileSystemUtils.deleteRecursively(tempDirectory);
			} catch (IOException e) {
				LOGGER.error("Could not clean temporary directory " + tempDirectory + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Waits for a valid license, setting a current status so that
	 * administrators know what's wrong.
	 */
	private void waitForValidLicense() {
		boolean loggedMissingLicense = false;
		LicenseManager licenseManager = LicenseManager.getInstance();
		// Rechecked every 10 seconds; the error is logged only once per wait, while the status is
		// refreshed on every round.
		while (licenseManager.getLicense() == null || !licenseManager.getLicense().isValid()) {
			threadStatus.startTask(null, "Waiting for valid license", null);
			if (!loggedMissingLicense) {
				LOGGER.error("No valid license. No analyses will be executed anymore.");
				loggedMissingLicense = true;
			}

			ThreadUtils.sleep(10000);
		}
	}
}
