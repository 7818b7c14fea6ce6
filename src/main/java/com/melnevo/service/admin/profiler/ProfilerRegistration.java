package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.profiler.ProfilerConfiguration;

import java.util.UUID;

/**
 * This is the body the profiler needs to pass to register its profiler information
 *
 * @param profilerId           The assigned profilerId
 * @param profilerConfiguration The configuration of the profiler
 */
public record ProfilerRegistration(
		@JsonProperty("profilerId") UUID profilerId,
		@JsonProperty("profilerConfiguration") ProfilerConfiguration profilerConfiguration
) {

	@JsonCreator
	public ProfilerRegistration { }
}
