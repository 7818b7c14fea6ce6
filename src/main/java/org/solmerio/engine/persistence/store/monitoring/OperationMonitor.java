package org.solmerio.engine.persistence.store.monitoring;

/** Accumulates the executions of one kind of storage operation and reports slow ones. Thread-safe. */
public class OperationMonitor {

	/** The name of the operation. */
	private final String operationName;

	/** From which duration in nanoseconds an execution is reported as slow. */
	private final long slowThresholdNanos;

	/** The reporter of slow executions. */
	private final ISlowOperationReporter reporter;

	/** The number of executions since the last reset. */
	private long count;

	/** The total duration in nanoseconds since the last reset. */
	private long totalNanos;

	/** The longest duration in nanoseconds since the last reset. */
	private long maxNanos;

	/** The number of keys since the last reset. */
	private long keyCount;

	/** Constructor. */
	public OperationMonitor(String operationName, long slowThresholdNanos, ISlowOperationReporter reporter) {
		this.operationName = operationName;
		this.slowThresholdNanos = slowThresholdNanos;
		this.reporter = reporter;
	}

	/** Records an execution on the given store and reports it if it is slow. */
	public void record(String storeName, long runtimeNanos, long keys) {
		synchronized (this) {
			count++;
			totalNanos += runtimeNanos;
			maxNanos = Math.max(maxNanos, runtimeNanos);
			keyCount += keys;
		}
		if (runtimeNanos >= slowThresholdNanos) {
			reporter.reportSlowOperation(operationName, storeName, runtimeNanos, keys);
		}
	}

	/** Returns the summary of the executions since the last reset and resets the counters. */
	public synchronized Summary reportAndReset() {
		Summary summary = new Summary(operationName, count, totalNanos, maxNanos, keyCount);
		count = 0;
		totalNanos = 0;
		maxNanos = 0;
		keyCount = 0;
		return summary;
	}

	/**
	 * The executions of an operation in a period.
	 *
	 * @param totalNanos
	 *            the total duration in nanoseconds
	 * @param maxNanos
	 *            the longest duration in nanoseconds
	 * @param keyCount
	 *            the total number of keys
	 */
	public record Summary(String operationName, long count, long totalNanos, long maxNanos, long keyCount) {
	}

	/** Is told about slow operations. */
	@FunctionalInterface
	public interface ISlowOperationReporter {

		/** The reporter that ignores all reports. */
		ISlowOperationReporter EMPTY = (operationName, storeName, runtimeNanos, keyCount) -> {
			// reports are ignored
		};

		/** Reports a slow execution of the operation on the store. */
		void reportSlowOperation(String operationName, String storeName, long runtimeNanos, long keyCount);
	}
}
