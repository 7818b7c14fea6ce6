package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Information about a running process.
 *
 * @param hostname
 *            the name of the host the process is running on.
 * @param pid
 *            the pid of the process.
 * @param startedAtTimestamp
 *            the timestamp at which the process has started.
 * @param stoppedAtTimestamp
 *            the timestamp at which the process has been stopped, or null if the process is still running.
 */
@IndexValueClass
public record ProcessInformation(
		@JsonProperty
		String hostname,

		@JsonProperty
		String pid,

		@JsonProperty
		long startedAtTimestamp,

		@Nullable
		@JsonSetter(nulls = Nulls.SET)
		@JsonProperty
		Long stoppedAtTimestamp
) implements Serializable {

	/**
	 * Explicit creator so Jackson builds the record through its canonical constructor.
	 */
	@JsonCreator
	public ProcessInformation {
	}

	/**
	 * Returns a copy of this instance with the given stop timestamp applied.
	 */
	public ProcessInformation withStoppedAt(long stoppedAtTimestamp) {
		// Replaces only the stop time; a non-null value here marks the process as stopped.
		return new ProcessInformation(hostname, pid, startedAtTimestamp, stoppedAtTimestamp);
	}
}
