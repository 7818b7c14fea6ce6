/*
 * Immutable, JSON-serialisable pair of a time, kept as epoch milliseconds, and an optional metric
 * value; the date is rebuilt from the stored milliseconds on each read.
 */
package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Represents a metric value at a given time */
public class MetricThresholdTimePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("timestamp")
	private final long timestamp;

	@JsonProperty("value")
	private final @Nullable Double value;

	public MetricThresholdTimePoint(Date date, Double value) {
		this.timestamp = date.getTime();
		this.value = value;
	}

	public Date getDate() {
		// Returns a fresh Date on each call, so changing the returned object leaves this point
		// untouched.
		return new Date(timestamp);
	}

	public Double getValue() {
		return value;
	}
}
