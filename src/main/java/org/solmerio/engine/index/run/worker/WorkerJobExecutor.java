package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.MultiThreadedTriggerBase;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.runtime.impl.worker.AnalysisTriggerExecutorBase;
import com.melnevo.core.runtime.impl.worker.RecordingLoggerWrapper;

import jakarta.enterprise.inject.spi.Unmanaged;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ETriggerExecutionResult;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.WorkerLogData;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.run.performance.IThreadMemoryMonitor;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.worker.JobExecutionResult.EJobResult;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils.SupplierWithException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Encapsulates the state and logic to execute a {@link JobDescriptor job} on
 * the worker.
 */
/* package */class WorkerJobExecutor {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Field that specifies which {@link JobDescriptor job} is being executed. */
	private static final String THREAD_CONTEXT_JOB_FIELD = "job";

	/**
	 * Field that specifies which {@link ITrigger trigger} is executed.
	 */
	private static final String THREAD_CONTEXT_TRIGGER_FIELD = "trigger";

	/** Field that specifies on which project the job is executed. */
	private static final String THREAD_CONTEXT_PROJECT_ID_FIELD = "project";

	/** Field that specifies on which commit the job is executed. */
	private static final String THREAD_CONTEXT_COMMIT_FIELD = "commit";

	/** These are the fields that are set in the {@link ThreadContext}. */
	private static final List<String> THREAD_CONTEXT_FIELDS = List.of(THREAD_CONTEXT_JOB_FIELD,
			THREAD_CONTEXT_TRIGGER_FIELD, THREAD_CONTEXT_PROJECT_ID_FIELD, THREAD_CONTEXT_COMMIT_FIELD);

	/** Our worker ID. */
	private final String workerId;

	/** SolmeRio instance configuration. */
	private final InstanceConfiguration instanceConfiguration;

	/** {@link IndexLayer} used for the {@link JobDescriptor job}. */
	private final IndexLayer indexLayer;

	/** {@link DeltaIndex} for recording/generating {@link KeyDelta deltas}. */
	private final DeltaIndex deltaIndex;

	/** Index for projects and metadata/configuration. */
	private final ProjectIndex projectIndex;

	/** The cache for trigger resources. */
	private final TriggerCache triggerCache;

	/** The lock provider to use for trigger execution. */
	private final ILockProvider lockProvider;

	/** The location of the temp directory to use. */
	private final File tempDirectory;

	/** The shared shutdown lock instance. */
	private final ShutdownLock shutdownLock;

	/** The id generator for output deltas. */
	private final DurableIdGenerator idGenerator;

	/** Wrapper providing the recorded log messages. */
	private final RecordingLoggerWrapper recordingLoggerWrapper = new RecordingLoggerWrapper();

	/** The CDI container that creates the privileged triggers (and injects their fields). */
	private final ScopedSeContainer cdiContainer;

	/** The executor for the parallel tasks of the executed steps. */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** Is told when the trigger or step of the job starts, and whether it may be canceled. */
	private final Consumer<Boolean> jobStartListener;

	/** The trigger or step that runs at the moment, or null. */
	private volatile @Nullable MultiThreadedTriggerBase runningStep;

	/**
	 * Creates a new instance, passing an existing {@link ShutdownLock}.
	 * 
	 * @param shutdownLock shared {@link ShutdownLock} instance for all worker
	 *                     threads.
	 */
	public WorkerJobExecutor(String workerId, InstanceConfiguration instanceConfiguration, IndexLayer indexLayer,
			DeltaIndex deltaIndex, ProjectIndex projectIndex, TriggerCache triggerCache, ILockProvider lockProvider,
			File tempDirectory, ShutdownLock shutdownLock, DurableIdGenerator idGenerator,
			ScopedSeContainer cdiContainer, IParallelTaskExecutor parallelTaskExecutor,
			Consumer<Boolean> jobStartListener) {
		this.workerId = workerId;
		this.instanceConfiguration = instanceConfiguration;
		this.indexLayer = indexLayer;
		this.deltaIndex = deltaIndex;
		this.projectIndex = projectIndex;
		this.triggerCache = triggerCache;
		this.lockProvider = lockProvider;
		this.tempDirectory = tempDirectory;
		this.shutdownLock = shutdownLock;
		this.idGenerator = idGenerator;
		this.cdiContainer = cdiContainer;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.jobStartListener = jobStartListener;
	}

	/** Returns the trigger or step that runs at the moment, or null. */
	public @Nullable MultiThreadedTriggerBase getRunningStep() {
		return runningStep;
	}

	/** Registers the given step as running until the returned closable is closed. */
	private SilentAutoClosable runStep(IAnalysisStep step, boolean cancelable) {
		runningStep = (MultiThreadedTriggerBase) step;
		jobStartListener.accept(cancelable);
		return () -> runningStep = null;
	}

	/**
	 * Executes {@link JobDescriptor job}
	 */
	public JobExecutionResult executeJob(ScheduledJob scheduledJob) throws StorageException {
		long startTime = System.currentTimeMillis();

		// create profiler for storage
		IProfilingMonitor profilingMonitor;
		// A DetailedStorageProfiler replaces the plain one only when detail logging is on.
		// logPerformanceData depends on this when it casts the profiler under the same flag.
		StorageProfiler storageProfiler = new StorageProfiler();
		// whether the detailed profiler is used is determined by a flag
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			storageProfiler = new DetailedStorageProfiler();
		}

		// Decorate index layer for profiling
		IndexLayer usedIndexLayer = indexLayer.decorate(storageProfiler);

		// Peak memory is tracked per thread id and read back in logPerformanceData, which runs on
		// this same thread.
		IThreadMemoryMonitor.MEMORY_MONITOR.startRecording(Thread.currentThread().getId());
		profilingMonitor = new SectionProfilingMonitor();
		JobExecutionResult result;

		// The privileged branch returns straight from inside the try, so the finally block still
		// clears the thread context and logs performance data for it. Any Throwable, including
		// errors and the AssertionError for an unknown trigger type, turns into
		// COMPLETED_WITH_UNRECOVERABLE_ERROR rather than leaving the worker thread.
		try {

			// log that we have started this job
			LOGGER.info("Starting job {} at {}", scheduledJob.getJob(), startTime);

			// The context fields are removed in the finally block, so values from one job do not
			// carry over into log lines of the next job on this thread.
			fillThreadContextForLog4J(scheduledJob);

			// We clean the temp dir before running the trigger.
			prepareTempDir();

			switch (scheduledJob.getJob().getTriggerType()) {
			case PRIVILEGED:
				return executePrivilegedTrigger(scheduledJob, startTime, storageProfiler, profilingMonitor);
			case BLOCK:
				result = executeBlockBasedTrigger(scheduledJob, startTime, usedIndexLayer, profilingMonitor);
				break;
			default:
				throw new AssertionError("Unknown trigger type: " + scheduledJob.getJob().getTriggerType());
			}
		} catch (Throwable t) {
			LOGGER.fatal("Had a serious error during trigger execution: " + t.getMessage(), t);
			LOGGER.fatal("This might indicate inconsistencies between the scheduler and the worker.");
			// This writes to the storage indexes and can throw a StorageException of its own; that
			// escapes executeJob after the finally block has run.
			logFatalException(scheduledJob.getJob(), startTime, t);
			result = new JobExecutionResult(EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR);
		} finally {
			// Clear all thread context fields
			ThreadContext.removeAll(THREAD_CONTEXT_FIELDS);

			// log that we have finished this job
			LOGGER.info("Finished job {} at {}", scheduledJob.getJob(), System.currentTimeMillis());

			try {
				// The cast holds because profilingMonitor is always assigned a
				// SectionProfilingMonitor before the try begins.
				logPerformanceData(scheduledJob.getJob(), startTime, storageProfiler, (SectionProfilingMonitor) profilingMonitor);
			} catch (StorageException e) {
				// failures while logging performance data are ignored
			}
		}
		return result;
	}

	/** Fill thread context fields for Log4J context. */
	private static void fillThreadContextForLog4J(ScheduledJob scheduledJob) {
		ThreadContext.put(THREAD_CONTEXT_JOB_FIELD, scheduledJob.getJob().toString());
		ThreadContext.put(THREAD_CONTEXT_TRIGGER_FIELD, scheduledJob.getTriggerName());
		ThreadContext.put(THREAD_CONTEXT_PROJECT_ID_FIELD, scheduledJob.getProjectName());
		CommitDescriptor schedulingCommit = scheduledJob.getSchedulingCommit();
		if (schedulingCommit != null) {
			ThreadContext.put(THREAD_CONTEXT_COMMIT_FIELD, schedulingCommit.toString());
		} else {
			// The string "null" is stored explicitly so the commit field in the context never
			// keeps a value left from an earlier job.
			ThreadContext.put(THREAD_CONTEXT_COMMIT_FIELD, "null");
		}
	}

	/**
	 * Executes a job for a {@link PrivilegedTriggerBase privileged trigger}. The trigger is created by the CDI
	 * container, which injects its fields, and runs on the index layer decorated by the given profiler.
	 */
	private JobExecutionResult executePrivilegedTrigger(ScheduledJob scheduledJob, long startTime,
			StorageProfiler storageProfiler, IProfilingMonitor profilingMonitor)
			throws SolmeRioException, TriggerCompilationException, IOException {
		ITrigger trigger = triggerCache.getTrigger(scheduledJob);

		/* Collects the commits reported by the trigger. */
		List<CommitDescriptor> outputCommits = new ArrayList<>();

		AnalysisStepContext context = new AnalysisStepContext(scheduledJob.getTriggerName(),
				scheduledJob.getSchedulingCommit(), resolvePublicProjectId(scheduledJob.getJob()), profilingMonitor,
				outputCommits::add, tempDirectory.toPath(), parallelTaskExecutor, lockProvider);

		Unmanaged.UnmanagedInstance<? extends PrivilegedTriggerBase> triggerInstance = new Unmanaged<>(
				cdiContainer.getBeanManager(), trigger.getAnalysisStepClass().asSubclass(PrivilegedTriggerBase.class))
				.newInstance().produce().inject().postConstruct();
		PrivilegedTriggerBase privilegedTrigger = triggerInstance.get();

		ETriggerExecutionResult instanceState;
		try {
			privilegedTrigger.init(scheduledJob.getJob(), lockProvider, instanceConfiguration, context,
					scheduledJob.getRetryCount());
			privilegedTrigger.decorateIndexLayer(storageProfiler);

			// Exceptions thrown by the trigger itself are turned into an execution state here and do
			// not reach the fatal handler in executeJob.
			try (SilentAutoClosable ignored = runStep(privilegedTrigger, privilegedTrigger.isCancelable())) {
				instanceState = AnalysisTriggerExecutorBase.executeAndHandleExceptions(privilegedTrigger,
						indexLayer.openGlobalIndex(CriticalSystemStateIndex.class), outputCommits::add).getResult();
			}
		} finally {
			triggerInstance.preDestroy().dispose();
		}

		logCriticalEvent(scheduledJob.getJob(), startTime);
		logPrivilegedTriggerResult(scheduledJob.getJob(), startTime, instanceState);

		if (instanceState == ETriggerExecutionResult.FAILED_BADLY) {
			return new JobExecutionResult(EJobResult.COMPLETED_WITH_ERROR);
		}
		if (instanceState == ETriggerExecutionResult.RESCHEDULE_REQUESTED) {
			return new JobExecutionResult(EJobResult.RESCHEDULE_REQUESTED);
		}

		// If the trigger reported no commit, we use the scheduling commit; a requested rollback
		// replaces the reported commits.
		if (outputCommits.isEmpty()) {
			outputCommits.add(scheduledJob.getSchedulingCommit());
		}
		CommitDescriptor outputCommit = outputCommits.get(0);
		if (instanceState == ETriggerExecutionResult.ROLLBACK_REQUESTED) {
			outputCommit = outputCommits.getLast();
		}

		return new JobExecutionResult(determineSuccessfulResult(trigger), outputCommit, null,
				context.getPostTriggerActions());
	}

	/** Returns the public id of the project of the given job (the pseudo id of maintenance jobs). */
	private PublicProjectId resolvePublicProjectId(JobDescriptor job) throws StorageException {
		if (SchedulingConstants.isMaintenance(job.getInternalProjectId())) {
			return SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID;
		}
		return indexLayer.resolveToPrimaryPublicProjectId(job.getInternalProjectId());
	}

	/**
	 * Determines {@link JobExecutionResult} result for execution of
	 * {@link PrivilegedTriggerBase privileged trigger}.
	 */
	private static EJobResult determineSuccessfulResult(ITrigger trigger) {
		// A successful run whose trigger asks for project deletion is reported separately, so the
		// scheduler can act on it.
		if (trigger.getPostTriggerSchedulerAction() == EPostTriggerSchedulerAction.DELETE_PROJECT) {
			return EJobResult.COMPLETED_WITH_PROJECT_DELETION;
		}

		return EJobResult.COMPLETED_SUCCESSFULLY;
	}

	/** Logs a critical event to the {@link CriticalEventWorkerLogIndex index}. */
	private void logCriticalEvent(JobDescriptor job, long startTime) throws StorageException {
		// Only jobs flagged as critical get this extra short entry, alongside the normal worker
		// log.
		if (!job.isCritical()) {
			return;
		}
		String projectName = job.getProjectName();
		CriticalEventShortWorkerLog shortLog = new CriticalEventShortWorkerLog(workerId, projectName, job.getTriggerName(), startTime,
				System.currentTimeMillis(), job.getSchedulingCommit(), job.getSchedulingReason());
		// Maintenance jobs have no real project index, so their entries go to the global index;
		// all other jobs write into their own project's non-historized index.
		if (SchedulingConstants.isMaintenance(projectName)) {
			indexLayer.openGlobalIndex(CriticalEventWorkerLogIndex.class).insertWorkerLog(shortLog);
		} else {
			ProjectCriticalEventWorkerLogIndex index = indexLayer
					.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, projectName);
			index.insertWorkerLog(shortLog);
		}
	}

	/**
	 * Log result of {@link PrivilegedTriggerBase privileged trigger} into global or
	 * project {@link WorkerLogIndex index}.
	 */
	private void logPrivilegedTriggerResult(JobDescriptor job, long startTime,
			ETriggerExecutionResult instanceState) throws StorageException {
		// Delete and reanalyze jobs skip the worker log, because that log would land in a project
		// that is about to be removed or rebuilt.
		if (SchedulingConstants.isDeleteOrReanalyze(job)) {
			// we don't want to log into a project we are just about to delete
			// and we don't want to log into a project which we are about to
			// delete and reanalyze again
			return;
		}
		insertWorkerLogIntoIndex(job, WorkerLogData.create(workerId, startTime, job,
				recordingLoggerWrapper.getMessages(), Collections.emptyList(), instanceState));
	}

	/**
	 * Log result of execution into global or project {@link WorkerLogIndex index}.
	 */
	private void insertWorkerLogIntoIndex(JobDescriptor job, WorkerLogData workerLogData)
			throws StorageException {
		String projectName = job.getProjectName();
		if (SchedulingConstants.isMaintenance(projectName)) {
			indexLayer.openGlobalIndex(WorkerLogIndex.class).insertWorkerLog(workerLogData);
			insertLogEntryDigest(() -> indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class), workerLogData);
		} else {
			indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectName)
					.insertWorkerLog(workerLogData);
			insertLogEntryDigest(
					() -> indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, projectName),
					workerLogData);
		}
	}

	/**
	 * Inserts a digest for the given worker log data into the
	 * {@link WorkerLogDigestIndexBase} obtained from the given supplier, if the log
	 * data has errors or warnings.
	 */
	private static void insertLogEntryDigest(
			SupplierWithException<WorkerLogDigestIndexBase, StorageException> digestIndexSupplier,
			WorkerLogData workerLogData) throws StorageException {
		if (!workerLogData.hasErrorsOrWarnings()) {
			return;
		}
		// The supplier opens the digest index only when the entry has errors or warnings, so clean
		// runs never open it.
		digestIndexSupplier.get().insertDigestForLogEntry(workerLogData);
	}

	/**
	 * Executes the analysis trigger specified by {@link JobDescriptor job}.
	 */
	private JobExecutionResult executeBlockBasedTrigger(ScheduledJob scheduledJob, long startTime,
			IndexLayer indexLayer, IProfilingMonitor profilingMonitor)
			throws SolmeRioException, IOException, TriggerCompilationException {
		String projectName = scheduledJob.getProjectName();
		// The trigger must be one of the project's compiled analysis triggers; otherwise the job
		// fails through the fatal path in executeJob.
		if (!(triggerCache.getTrigger(scheduledJob) instanceof AnalysisTrigger trigger)) {
			throw new SolmeRioException("Job references invalid trigger: " + scheduledJob.getTriggerName());
		}
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(scheduledJob.getJob()
				.getInternalProjectId());

		WorkerAnalysisTriggerExecutor executor = new WorkerAnalysisTriggerExecutor(scheduledJob,
				trigger.getDescription(), tempDirectory, deltaIndex, projectStorageSystem, parallelTaskExecutor,
				lockProvider);
		executor.setProfilingMonitor(profilingMonitor);

		ICrossProjectLockSupport crossProjectLockSupport = ICrossProjectLockSupport.createForProject(projectName, projectIndex,
				lockProvider);
		executor.execute(triggerCache, projectStorageSystem, indexLayer.openGlobalStorageSystem(), crossProjectLockSupport,
				step -> runStep(step, true));

		logExecutionResults(scheduledJob, startTime, executor);

		// Enter the no-shutdown region before persisting the results.
		shutdownLock.enterNoShutdownRegion();

		CommitDescriptor outputCommit = executor.getCommit().orElse(null);

		if (executor.getExecutionResult().getResult() == ETriggerExecutionResult.RESCHEDULE_REQUESTED) {
			return new JobExecutionResult(EJobResult.RESCHEDULE_REQUESTED, outputCommit);
		}
		if (executor.getExecutionResult().getResult() == ETriggerExecutionResult.FAILED_BADLY) {
			return new JobExecutionResult(EJobResult.COMPLETED_WITH_ERROR, outputCommit);
		}

		PairList<String, Long> outputDeltas = null;
		// A null commit or a rollback request means the recorded store changes must not be
		// published, so no deltas are written and outputDeltas stays null in the result.
		if (outputCommit != null && !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
			// Deltas are only dumped if no rollback was requested.
			outputDeltas = dumpDeltas(executor.getRecordingStores(), deltaIndex, scheduledJob,
					executor.getTrigger().getMaxOutputDeltaSize(),
					executor.getTrigger().getMaxOutputDeltaSizePerStore());
		}

		return new JobExecutionResult(EJobResult.COMPLETED_SUCCESSFULLY, outputCommit, outputDeltas,
				executor.getPostTriggerActions());
	}

	/**
	 * Logs the results of an analysis trigger execution.
	 */
	private void logExecutionResults(ScheduledJob scheduledJob, long startTime, WorkerAnalysisTriggerExecutor executor)
			throws StorageException {
		JobDescriptor job = scheduledJob.getJob();
		List<KeyDelta> inputDeltas = new ArrayList<>();
		executor.getInputDeltas().forEach(delta -> inputDeltas.add((KeyDelta) delta));
		WorkerLogData workerLogData = WorkerLogData.create(workerId, startTime, job,
				MelnevoLogAppender.getLogEventTransports(), inputDeltas, executor.getExecutionResult().getResult());
		logCriticalEvent(job, startTime);
		insertWorkerLogIntoIndex(job, workerLogData);
	}

	/**
	 * Cleans the temp dir and creates it if necessary.
	 */
	private void prepareTempDir() throws IOException {
		WorkerThread.cleanTempDir(tempDirectory);
		// ensure that temp dir exists
		FileSystemUtils.ensureDirectoryExists(tempDirectory);
	}

	/**
	 * Dumps the deltas recorded in a trigger to the {@link DeltaIndex} and returns
	 * the output deltas as pairs of store name and delta id.
	 */
	private PairList<String, Long> dumpDeltas(PairList<String, RecordingStore> recordingStores, DeltaIndex deltaIndex,
			ScheduledJob scheduledJob, int maxDeltaSize, Map<String, Integer> maxOutputDeltaSizePerStore) throws StorageException {

		PairList<String, Long> outputDeltas = new PairList<>();
		PairList<Long, KeyDelta> deltasToWrite = new PairList<>();

		for (int i = 0; i < recordingStores.size(); i++) {
			KeyDelta baseDelta = recordingStores.getSecond(i).obtainDelta();
			if (baseDelta.isEmpty()) {
				continue;
			}
			// A limit configured for this store name overrides the trigger-wide maximum. For
			// example, with a global limit of 1000 and a per-store limit of 200, a 450-entry delta
			// for that store yields split parts such as 200, 200 and 50, each with its own id.
			int maxDeltaSizeForSplit = maxOutputDeltaSizePerStore.getOrDefault(recordingStores.getFirst(i), maxDeltaSize);
			for (KeyDelta delta : baseDelta.split(maxDeltaSizeForSplit)) {
				// A split part must never be empty, since every part takes a durable id and
				// becomes an input for downstream jobs.
				CCSMAssert.isTrue(delta.size() > 0, "Obtained empty delta");
				long deltaId = idGenerator.getNextId();
				deltasToWrite.add(deltaId, delta);
				outputDeltas.add(recordingStores.getFirst(i), deltaId);
			}
		}
		// Persist deltas
		if (!deltasToWrite.isEmpty()) {
			deltaIndex.putDeltas(deltasToWrite);
		}

		LOGGER.debug(() -> "Output job: " + scheduledJob.getJob() + " (" + scheduledJob.getInputDeltaStoreNames() + " -> "
				+ outputDeltas.extractFirstList());
		return outputDeltas;
	}

	/**
	 * Logs a fatal exception in worker (e.g. really bad input issues or storage
	 * exceptions)
	 */
	private void logFatalException(JobDescriptor job, long startTime, Throwable t) throws StorageException {
		LoggingEventTransport loggingEvent = new LoggingEventTransport(StringUtils.obtainStackTrace(t), ELogLevel.FATAL,
				System.currentTimeMillis());
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			// The worker log needs a commit even when the job has none. A fixed unbranched
			// descriptor with timestamp 1 stands in so the fatal entry can still be stored.
			commit = CommitDescriptor.createUnbranchedDescriptor(1L);
		}

		insertWorkerLogIntoIndex(job, WorkerLogData.create(workerId, startTime, job, commit,
				Collections.singletonList(loggingEvent), Collections.emptyList(), ETriggerExecutionResult.FAILED_BADLY));
	}

	/**
	 * Logs the recorded performance data of the given job to the
	 * {@link PerformanceIndexBase performance index}.
	 */
	private void logPerformanceData(JobDescriptor job, long startTime, StorageProfiler storageProfiler,
			SectionProfilingMonitor profilingMonitor) throws StorageException {

		if (!shouldLogPerformanceData(job)) {
			return;
		}

		PerformanceIndexBase performanceIndex = indexLayer.openPerformanceIndex(job.getProjectName());

		// Maintenance jobs have no project progress index, so they are always recorded as live
		// analysis.
		EAnalysisState analysisState = EAnalysisState.LIVE_ANALYSIS;
		if (!SchedulingConstants.isMaintenance(job.getProjectName())) {
			analysisState = indexLayer
					.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, job.getInternalProjectId())
					.getAnalysisState();
		}

		PerformanceDetailEntry entry = new PerformanceDetailEntry(analysisState, job.getTriggerName(),
				job.getProjectName(), workerId, job.getSchedulingCommit(), startTime, System.currentTimeMillis() - startTime,
				IThreadMemoryMonitor.MEMORY_MONITOR.getMaxMemoryBytes(Thread.currentThread().getId()),
				storageProfiler.getNumberOfCalls(), storageProfiler.getTimeMillis());
		profilingMonitor.appendToEntry(entry);

		// detail entries are only written if detailed profiling is enabled
		if (WorkerThread.LOG_PERFORMANCE_DETAILS) {
			entry.setStoreOperationStatisticsByStore(((DetailedStorageProfiler) storageProfiler).getOperationStatisticsByStore());
			performanceIndex.addDetailEntry(entry);
		}

		performanceIndex.updateAggregate(entry);
	}

	/**
	 * @return True if performance data of the given job is supposed to be logged
	 *         into the {@link PerformanceIndexBase performance index}.
	 */
	private boolean shouldLogPerformanceData(JobDescriptor job) {
		// performance data of non-privileged triggers is always logged
		if (job.getTriggerType() != ETriggerType.PRIVILEGED) {
			return true;
		}

		// The trigger is created here only to read its post-trigger action. If it cannot be
		// compiled, no performance data is logged.
		try {

			// we don't need to log any performance data for jobs that will be
			// followed by a job deleting/reanalyzing the project
			ITrigger trigger = triggerCache.getTrigger(job);
			EPostTriggerSchedulerAction postTriggerSchedulerAction = trigger.getPostTriggerSchedulerAction();
			// A job that will be followed by deleting or reanalyzing its project gets no
			// performance data, because that project's data is about to go away.
			return !(postTriggerSchedulerAction == EPostTriggerSchedulerAction.DELETE_PROJECT
					|| postTriggerSchedulerAction == EPostTriggerSchedulerAction.REANALYZE_PROJECT);
		} catch (TriggerCompilationException e) {
			return false;
		}
	}

}
