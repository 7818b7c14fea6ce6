package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Registration details for a profiler.
 *
 * @param profilerId
 *            The UUID the profiler is using as a unique identifier.
 * @param profilerConfiguration
 *            the configuration to use.
 */
public record ProfilerRegistration(
		@JsonProperty
		UUID profilerId,

		@JsonProperty
		ProfilerConfiguration profilerConfiguration
) {

	/**
	 * Explicit creator so Jackson builds the record through its canonical constructor.
	 */
	@JsonCreator
	public ProfilerRegistration {
	}

}
