package com.melnevo.index.baseline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Information about a baseline.
 *
 */
@IndexValueClass(containedInBackup = true)
public class BaselineInfo implements Serializable, Comparable<BaselineInfo> {

	/**
	 * Kept at 1 because instances are stored in the index and in backups.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the baseline. */
	@JsonProperty
	private final String name;

	/**
	 * A description of the baseline
	 */
	@JsonProperty
	private final String description;

	/**
	 * The timestamp of the baseline.
	 */
	@JsonProperty
	private final long timestamp;

	/** The (optional) code revision of the baseline. */
	@JsonProperty
	private final @Nullable String baselineRevision;

	/** Constructor. */
	@JsonCreator
	public BaselineInfo(@JsonProperty String name, @JsonProperty String description, @JsonProperty long timestamp, @JsonProperty String baselineRevision) {
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
		// Revision may be null, for example in the automatically created start baseline.
		this.baselineRevision = baselineRevision;
	}

	/** Name */
	public String getName() {
		return name;
	}

	/** Description */
	public String getDescription() {
		return description;
	}

	/** Timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** Baseline revision */
	public String getBaselineRevision() {
		return baselineRevision;
	}

	/**
	 * Orders by timestamp only; two baselines with different names but the same time compare as
	 * equal.
	 */
	@Override
	public int compareTo(BaselineInfo other) {
		return Long.compare(timestamp, other.timestamp);
	}

	@Override
	public String toString() {
		return name + "@" + timestamp;
	}

}
