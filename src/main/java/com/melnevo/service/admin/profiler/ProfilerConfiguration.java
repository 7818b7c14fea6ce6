/*
 * Holds a profiler configuration as an immutable pair of an identifier and an option string, which
 * Jackson writes and reads under two fixed JSON property names and which is marked for inclusion
 * in backups.
 */
package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration/option data object for using Java flight recorder and setting up the profiler.
 */
@IndexValueClass(containedInBackup = true)
public record ProfilerConfiguration(@JsonProperty("configurationId") String configurationId,
									@JsonProperty("configurationOptions") String configurationOptions) implements
		Serializable {
	/**
	 * Jackson builds instances through this creator, binding each argument by its JSON property
	 * name; as an explicit canonical constructor it must assign both record fields.
	 */
	@JsonCreator
	public ProfilerConfiguration(@JsonProperty("configurationId") String configurationId,
								 @JsonProperty("configurationOptions") String configurationOptions) {
		this.configurationId = configurationId;
		this.configurationOptions = configurationOptions;
	}

	/**
	 * Explicit accessors carry the JSON names used when serializing.
	 */
	@JsonProperty("configurationId")
	public String configurationId() {
		return configurationId;
	}

	@JsonProperty("configurationOptions")
	public String configurationOptions() {
		return configurationOptions;
	}
}
