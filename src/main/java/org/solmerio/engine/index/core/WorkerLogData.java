package org.solmerio.engine.index.core;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;

/**
 * Helper class for creating worker log data (i.e. both short worker log and
 * detailed worker log when necessary).
 */
public class WorkerLogData {

	/**
	 * Maximum number of {@link LoggingEventTransport}s that will be stored in a
	 * detailed worker log.
	 */
	private static final int MAX_LOG_MESSAGES = 10000;

	final ShortWorkerLog shortWorkerLog;

	final DetailedWorkerLog detailedWorkerLog;

	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedWorkerLog) {
		Preconditions.checkNotNull(shortWorkerLog);
		// Checked in both directions: the detailed log must be non-null exactly when the short
		// log's flag is set. A mismatch throws IllegalStateException.
		Preconditions.checkState(shortWorkerLog.hasDetailedLog == (detailedWorkerLog != null),
						"Must supply detailed worker log if short worker indicates  that a detailed worker log exists.");

		this.shortWorkerLog = shortWorkerLog;
		this.detailedWorkerLog = detailedWorkerLog;
	}

	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog) {
		this(shortWorkerLog, null);
	}

	/**
	 * Create a {@link WorkerLogData} for the given arguments. A detailed log is
	 * only created if there are logging events or the run was not successful.
	 */
	public static WorkerLogData create(String workerId, long startTime, JobDescriptor job,
			List<LoggingEventTransport> loggingEvents, List<KeyDelta> inputDeltas,
			ETriggerExecutionResult result) {
		// Uses the job's scheduling commit as the logged commit.
		return create(workerId, startTime, job, job.getSchedulingCommit(), loggingEvents, inputDeltas, result);
	}

	/**
	 * Create a {@link WorkerLogData} for the given arguments and the given
	 * commit. A detailed log is only created if there are logging events or
	 * the run was not successful.
	 */
	public static WorkerLogData create(String workerId, long startTime, JobDescriptor job, CommitDescriptor commit,
			List<LoggingEventTransport> loggingEvents, List<KeyDelta> inputDeltas,
			ETriggerExecutionResult result) {

		// The detailed log is built first because whether it is null decides the short log's
		// hasDetailedLog flag, which the constructor checks.
		DetailedWorkerLog detailedWorkerLog = createDetailedWorkerLog(startTime, loggingEvents, result, inputDeltas,
				job.getSchedulingReason());

		return new WorkerLogData(
				createShortWorkerLog(workerId, startTime, job, commit, loggingEvents, inputDeltas, result,
						detailedWorkerLog != null),
				detailedWorkerLog);
	}

	private static int getInputDeltaSize(List<KeyDelta> inputDeltas) {
		int inputDeltaSize = 0;
		for (KeyDelta delta : inputDeltas) {
			inputDeltaSize += delta.size();
		}
		return inputDeltaSize;
	}

	private static ShortWorkerLog createShortWorkerLog(String workerId, long startTime, JobDescriptor job,
			CommitDescriptor commit, Collection<LoggingEventTransport> loggingEvents, List<KeyDelta> inputDeltas,
			ETriggerExecutionResult result, boolean hasDetailedLog) {
		int errorCount = 0;
		int warningCount = 0;
		int infoCount = 0;

		for (LoggingEventTransport event : loggingEvents) {
			// FATAL counts as an error. Every level other than FATAL, ERROR and WARN counts as
			// info.
			switch (event.getLevel()) {
			case FATAL:
			case ERROR:
				errorCount += 1;
				break;
			case WARN:
				warningCount += 1;
				break;
			default:
				infoCount += 1;
				break;
			}
		}

		// Any result other than RUN_SUCCESSFULLY counts as failed.
		boolean hasFailed = result != ETriggerExecutionResult.RUN_SUCCESSFULLY;

		int inputDeltaSize = getInputDeltaSize(inputDeltas);

		// The end time is taken now, not passed in. Counts use the untruncated event list, so they
		// can exceed what the detailed log stores.
		return new ShortWorkerLog(workerId, job.getProjectName(), job.getTriggerName(), startTime,
				System.currentTimeMillis(), hasFailed, errorCount, warningCount, infoCount, commit, inputDeltaSize,
				hasDetailedLog);
	}

	private static DetailedWorkerLog createDetailedWorkerLog(long timestamp,
			List<LoggingEventTransport> loggingEvents,
			ETriggerExecutionResult result, List<KeyDelta> inputDeltas, String schedulingReason) {
		// Returning null makes the short log report that no detailed log exists.
		if (loggingEvents.isEmpty() && result == ETriggerExecutionResult.RUN_SUCCESSFULLY) {
			return null; // such logs are not saved at all
		}

		// We limit the number of stored events
		if (loggingEvents.size() > MAX_LOG_MESSAGES) {
			// Copies the first 10000 events instead of modifying the caller's list. With the
			// appended marker, the stored list has 10001 entries.
			loggingEvents = new ArrayList<>(loggingEvents.subList(0, MAX_LOG_MESSAGES));
			loggingEvents.add(new LoggingEventTransport("Log truncated because of size!", ELogLevel.ERROR, System.currentTimeMillis()));
		}

		return new DetailedWorkerLog(timestamp, loggingEvents, result, inputDeltas, schedulingReason);
	}

	/**
	 * Returns whether this log contains at least one error or warning.
	 */
	public boolean hasErrorsOrWarnings() {
		return shortWorkerLog.getErrorCount() > 0 || shortWorkerLog.getWarningCount() > 0;
	}


}
