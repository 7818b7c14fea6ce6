package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration provided to a profiler during registration.
 *
 * @param configurationId
 *            the identifier of the configuration.
 * @param configurationOptions
 *            the options provided for the profiler.
 */
@IndexValueClass(containedInBackup = true)
public record ProfilerConfiguration(
		@JsonProperty
		String configurationId,

		@JsonProperty
		String configurationOptions
) implements Serializable {

	/**
	 * Explicit creator so Jackson builds the record through its canonical constructor.
	 */
	@JsonCreator
	public ProfilerConfiguration {
	}

}
