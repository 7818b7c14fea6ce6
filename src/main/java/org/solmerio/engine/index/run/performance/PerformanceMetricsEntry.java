package org.solmerio.engine.index.run.performance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A single recording of system performance metrics. */
@ExportToTypeScript
public class PerformanceMetricsEntry implements Serializable {

	/** Unique version number of serialized form */
	private static final long serialVersionUID = 1;

	/**
	 * Milliseconds since start of epoch (UTC); also the key by which the trend query removes
	 * duplicates.
	 */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** How "busy" the scheduler machine is. */
	@JsonProperty("schedulerLoad")
	private final double schedulerLoad;

	/** How "busy" the worker cluster is. */
	@JsonProperty("workerLoad")
	private final double workerLoad;

	/**
	 * Average completed revisions per second over the recent aggregation window.
	 */
	@JsonProperty("commitsPerSecond")
	private final double commitsPerSecond;

	@JsonProperty("workerQueueSizeInHundreds")
	private final double workerQueueSizeInHundreds;

	public PerformanceMetricsEntry(long timestamp, double schedulerLoad, double workerLoad, double commitsPerSecond,
			double workerQueueSize) {
		this.timestamp = timestamp;
		this.schedulerLoad = schedulerLoad;
		this.workerLoad = workerLoad;
		this.commitsPerSecond = commitsPerSecond;
		// Stored divided by 100, so a queue of 250 jobs becomes 2.5; the getter returns this
		// scaled value, not the raw size.
		this.workerQueueSizeInHundreds = workerQueueSize / 100;
	}

	/** Milliseconds since start of epoch (UTC) */
	public long getTimestamp() {
		return timestamp;
	}

	/** How "busy" the scheduler machine is. */
	public double getSchedulerLoad() {
		return schedulerLoad;
	}

	/** How "busy" the worker cluster is. */
	public double getWorkerLoad() {
		return workerLoad;
	}

	/** Returns the number of completed commits per second. */
	public double getCommitsPerMinute() {
		// Despite the method name, this returns the per-second rate passed to the constructor.
		return commitsPerSecond;
	}

	/** How big the worker cluster's job queue is, in hundreds. */
	public double getWorkerQueueSize() {
		return workerQueueSizeInHundreds;
	}
}
