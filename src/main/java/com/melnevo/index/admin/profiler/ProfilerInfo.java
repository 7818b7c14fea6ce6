package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information about a profiler.
 *
 * @param processInformation
 *            information about the process the profiler is injected into.
 * @param profilerConfiguration
 *            the configuration the profiler was initialized with.
 */
@IndexValueClass
public record ProfilerInfo(
		@JsonProperty
		ProcessInformation processInformation,

		@JsonProperty
		ProfilerConfiguration profilerConfiguration
) implements Serializable {

	/**
	 * Explicit creator so Jackson builds the record through its canonical constructor.
	 */
	@JsonCreator
	public ProfilerInfo {
	}

}
