/*
 * Records each pre-commit task in a value index and mirrors the records into process-wide
 * Prometheus metrics. storeNewTask writes a fresh record and raises the open-task and unique-user
 * gauges. logPollingEvent and terminateTask both go through executeTask, which reads, mutates and
 * writes back a record under a per-project store lock. After termination,
 * processPrometheusMonitoring feeds the latency, polling and content summaries and lowers the
 * open-task gauge. Both storeNewTask and terminateTask first rebuild the open-task gauge from the
 * stored records, so the gauge follows the index rather than only in-memory increments.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.user.User;
import com.melnevo.index.monitoring.prometheus.UniqueObservationGauge;

import io.prometheus.metrics.core.datapoints.DistributionDataPoint;
import io.prometheus.metrics.core.datapoints.GaugeDataPoint;
import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.core.metrics.Summary;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.Label;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Global index storing information about pre-commit requests. This index is used for monitoring information by tapping
 * into the prometheus metrics endpoint.
 */
@Index(name = PrecommitStatisticsIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class PrecommitStatisticsIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "precommit-statistics";
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Observed in seconds and labelled by project and termination reason. Quantiles are 0.25, 0.5
	 * and 0.75, each with error 0.005, over a one-day window split into 24 age buckets, so the
	 * window moves in steps of 86400 / 24 = 3600 seconds.
	 */
	private static final Summary PRECOMMIT_LATENCY = Summary.builder()
			.name("precommit_latency_seconds")
			.help("The full time it takes until a user receives analysis results on a pre-commit analysis")
			.labelNames("project", "reason")
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds()) // 1d
			.quantile(0.25, 0.005)
			.quantile(0.5, 0.005)
			.quantile(0.75, 0.005)
			.register();

	/**
	 * Fed with a finished task's numberOfPolls, using the same one-day, 24-bucket window as the
	 * latency summary.
	 */
	private static final Summary PRECOMMIT_POLLING_TOTAL = Summary.builder()
			.name("precommit_polling")
			.help("The number of polling events it took until a pre-commit task was complete.")
			.labelNames("project")
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds()) // 1d
			.quantile(0.25, 0.005)
			.quantile(0.5, 0.005)
			.quantile(0.75, 0.005)
			.register();

	/**
	 * Static, so a single gauge is shared by every instance of this index in the process; it is
	 * raised in storeNewTask and lowered in processPrometheusMonitoring.
	 */
	private static final Gauge PRECOMMIT_OPEN_TASKS_TOTAL = Gauge.builder()
			.name("precommit_open_tasks")
			.help("The number of open pre-commit tasks.")
			.labelNames("project")
			.register();

	/**
	 * The "type" label takes the three values written in processPrometheusMonitoring:
	 * new_or_changed_files, deleted_files and chars.
	 */
	private static final Summary PRECOMMIT_CONTENT_TOTAL = Summary.builder()
			.name("precommit_content")
			.help("The content of a finished pre-commit.")
			.labelNames("project", "type")
			.numberOfAgeBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds()) // 1d
			.quantile(0.25, 0.005)
			.quantile(0.5, 0.005)
			.quantile(0.75, 0.005)
			.register();

	/**
	 * Receives user names per project and reports how many distinct ones were seen within the
	 * five-minute interval.
	 */
	private static final UniqueObservationGauge<String> PRECOMMIT_UNIQUE_USERS = UniqueObservationGauge.builder()
			.name("precommit_unique_users_last_five_minutes")
			.help("The count of unique users of the pre-commit service in the last 5 minutes.")
			.labelNames("project")
			.interval(Duration.ofMinutes(5))
			.register();

	/**
	 * Holds one PrecommitTaskInfo per task, keyed by buildKey.
	 */
	private final ValueIndex<PrecommitTaskInfo> delegate;
	/**
	 * Kept only to obtain the per-project locks used in executeTask.
	 */
	private final IStore store;

	public PrecommitStatisticsIndex(IStore store) {
		this.store = store;
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Call in tests to reset the open-tasks gauge.
	 */
	@VisibleForTesting
	public static void resetOpenTasksCounter() {
		// Removes every label combination the gauge currently reports, so each project's series
		// starts again from nothing.
		for (GaugeSnapshot.GaugeDataPointSnapshot dataPoint : PRECOMMIT_OPEN_TASKS_TOTAL.collect().getDataPoints()) {
			PRECOMMIT_OPEN_TASKS_TOTAL.remove(dataPoint.getLabels().stream()
					.map(Label::getValue)
					.toArray(String[]::new));
		}
	}

	/**
	 * Counts stored records whose termination instant is still null, grouped by public project id,
	 * and overwrites each project's gauge value with that count. A storage failure is only logged,
	 * and the gauge keeps its earlier values.
	 */
	private synchronized void initializeOpenTasksMetric() {
		try {
			CounterSet<PublicProjectId> openTasksPerProject = new CounterSet<>();
			delegate.getAllEntries().extractSecondList().stream()
					.filter(info -> info.taskTerminationInstant == null)
					.forEach(info -> openTasksPerProject.inc(info.publicProjectId));

			// Transfer these values to the Prometheus metric.
			openTasksPerProject
					.forEach(pair -> PRECOMMIT_OPEN_TASKS_TOTAL.labelValues(pair.getFirst().toString()).set(pair.getSecond()));
		} catch (StorageException e) {
			LOGGER.error("Could not initialize open tasks metric.", e);
		}

	}

	/**
	 * Store the information for a fresh task.
	 */
	public void storeNewTask(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
							 String token, User user, PreCommitRequest request,
							 String preCommitBranchName) throws StorageException {
		// Rebuilding before the write counts the task set without the new record, so the increment
		// below brings the gauge to the stored total.
		initializeOpenTasksMetric();
		delegate.setValue(buildKey(internalProjectId, token, user),
				new PrecommitTaskInfo(internalProjectId, publicProjectId, token, user, request, preCommitBranchName));

		PRECOMMIT_OPEN_TASKS_TOTAL.labelValues(publicProjectId.toString()).inc();
		PRECOMMIT_UNIQUE_USERS.labelValues(publicProjectId.toString()).observe(user.getUsername());
	}

	/**
	 * Mark a task as complete, including a reason for the task termination. The {@code terminationReason} is exported
	 * in the metrics.
	 *
	 * If no entry exists for the task, only a warning is logged and no exception is thrown.
	 */
	public void terminateTask(InternalProjectId internalProjectId, String token, User user, EPrecommitTaskTerminationReason terminationReason)
			throws StorageException {
		// Rebuilding while this task is still open means the later decrement lands on a count that
		// includes it.
		initializeOpenTasksMetric();
		Optional<PrecommitTaskInfo> optPrecommitTask = executeTask(internalProjectId, token, user, "end of precommit task",
				entry -> entry.terminateTask(terminationReason)
		);

		// Metrics are only reported when executeTask found and updated the record.
		optPrecommitTask.ifPresent(PrecommitStatisticsIndex::processPrometheusMonitoring);
	}

	private static void processPrometheusMonitoring(PrecommitTaskInfo precommitTask) {
		// A null reason can only occur if terminateTask was called with null. In that case the
		// termination instant is set, but nothing is reported.
		if (precommitTask.taskTerminationReason == null) {
			// Only terminated tasks are reported
			return;
		}

		// Monitoring ----------------------------------------------------------------

		String projectName = precommitTask.publicProjectId.toString();
		java.time.Duration taskDuration = Duration.between(precommitTask.taskCreationInstant, precommitTask.taskTerminationInstant);
		// Milliseconds divided by 1000.0 keep sub-second precision; for example, 2500 ms becomes
		// 2.5 seconds.
		PRECOMMIT_LATENCY.labelValues(projectName, precommitTask.taskTerminationReason.toString()).observe(taskDuration.toMillis() / 1000.);
		PRECOMMIT_POLLING_TOTAL.labelValues(projectName).observe(precommitTask.numberOfPolls);
		// Pairs with the increment in storeNewTask for the same project label.
		PRECOMMIT_OPEN_TASKS_TOTAL.labelValues(projectName).dec();

		PRECOMMIT_CONTENT_TOTAL.labelValues(projectName, "new_or_changed_files").observe(precommitTask.numberOfNewOrChangedFiles);
		PRECOMMIT_CONTENT_TOTAL.labelValues(projectName, "deleted_files").observe(precommitTask.numberOfDeletedFiles);
		PRECOMMIT_CONTENT_TOTAL.labelValues(projectName, "chars").observe(precommitTask.numberOfContentChars);
	}

	/** Increments the number of pollings for the given pre-commit task */
	public void logPollingEvent(InternalProjectId internalProjectId, String token, User user)
			throws StorageException {
		executeTask(internalProjectId, token, user, "polling event of precommit task",
				PrecommitTaskInfo::incrementPolls);
	}

	/**
	 * Read-modify-write helper. It locks on the internal project id, so updates to tasks of one
	 * project don't interleave, and the finally block releases the lock even when storage throws.
	 * A missing record is logged and yields an empty result with nothing written.
	 */
	private Optional<PrecommitTaskInfo> executeTask(InternalProjectId internalProjectId, String token, User user, String readableTaskName, Consumer<PrecommitTaskInfo> task)
			throws StorageException {
		String key = buildKey(internalProjectId, token, user);
		Lock lock = store.obtainLock(internalProjectId.toString());
		lock.lock();
		try {
			PrecommitTaskInfo entry = delegate.getValue(key);
			if (entry == null) {
				LOGGER.warn("Could not log {} {} for user {} (did not find initial task log entry)", readableTaskName, token, user);
				return Optional.empty();
			}
			task.accept(entry);
			// The change made by task only persists once the entry is written back under the same
			// key.
			delegate.setValue(key, entry);
			return Optional.of(entry);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * For example, project "p1", user "u1" and token "t9" give the key "p1!#!u1!#!t9".
	 */
	private static String buildKey(InternalProjectId internalProjectId, String token, User user) {
		return internalProjectId + "!#!" + user.getUsername() + "!#!" + token;
	}

	/** Retrieves a list containing all known pre-commit tasks */
	public UnmodifiableList<PrecommitTaskInfo> getAllPreCommitTasks() throws StorageException {
		return CollectionUtils.asUnmodifiable(this.delegate.getAllEntries().extractSecondList());
	}

	/**
	 * Serializable per-task record. File counts and content size are fixed when the record is
	 * built from the request; the poll count and termination data change later through
	 * executeTask.
	 */
	@IndexValueClass
	public static class PrecommitTaskInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		public final InternalProjectId projectId;

		public final PublicProjectId publicProjectId;
		public final String precommitTaskToken;
		public final String username;
		public final int numberOfNewOrChangedFiles;
		public final int numberOfDeletedFiles;

		/** Total number of characters of the uploaded content. */
		public final long numberOfContentChars;

		public final String preCommitBranchName;

		/**
		 * Incremented once per logPollingEvent that finds the record.
		 */
		private int numberOfPolls = 0;

		public final Instant taskCreationInstant;
		/**
		 * Stays null while the task is open; initializeOpenTasksMetric relies on this to count
		 * open tasks.
		 */
		private @Nullable Instant taskTerminationInstant;
		private @Nullable EPrecommitTaskTerminationReason taskTerminationReason;

		private PrecommitTaskInfo(InternalProjectId internalProjectId, PublicProjectId publicProjectId, String precommitTaskToken, User user,
								  PreCommitRequest request, String preCommitBranchName) {
			this.projectId = internalProjectId;
			this.precommitTaskToken = precommitTaskToken;
			this.username = user.getUsername();
			this.preCommitBranchName = preCommitBranchName;

			// Counts come from the request's path collections at creation time and are not updated
			// later.
			numberOfNewOrChangedFiles = request.getModifiedPaths().size();
			numberOfDeletedFiles = request.getDeletedPaths().size();
			// Null change values are skipped, so they add zero characters. For example, two
			// changes of 10 and 25 characters give 35.
			numberOfContentChars = request.changes().values().stream()
					.filter(Objects::nonNull)
					.mapToLong(String::length)
					.sum();

			// Start point for the latency computed in processPrometheusMonitoring.
			taskCreationInstant = Instant.now();

			this.publicProjectId = publicProjectId;
		}

		private void incrementPolls() {
			numberOfPolls++;
		}

		private void terminateTask(EPrecommitTaskTerminationReason terminationReason) {
			this.taskTerminationInstant = Instant.now();
			this.taskTerminationReason = terminationReason;
		}

		public @Nullable Instant getTaskTerminationInstant() {
			return taskTerminationInstant;
		}

		public int getNumberOfPolls() {
			return numberOfPolls;
		}

		public @Nullable EPrecommitTaskTerminationReason getTaskTerminationReason() {
			return taskTerminationReason;
		}
	}

	/**
	 * Stored inside task records, and its toString value becomes the "reason" label of the latency
	 * summary.
	 */
	@IndexValueClass
	public enum EPrecommitTaskTerminationReason {
		SUCCESSFUL_TERMINATION,
		PRECOMMIT_BRANCH_PURGED
	}
}
