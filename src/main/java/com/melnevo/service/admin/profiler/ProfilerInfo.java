package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.profiler.ProfilerConfiguration;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Instances of this class hold information about a profiler upon starting up
 * and were specified during configuration.
 *
 * @param processInformation   Process Information about the instance the profiler is running on.
 */
@IndexValueClass
public record ProfilerInfo(
		@JsonProperty("processInformation") ProcessInformation processInformation,
		@JsonProperty("profilerConfiguration") ProfilerConfiguration profilerConfiguration
) implements Serializable {

	@JsonCreator
	public ProfilerInfo { }

}
