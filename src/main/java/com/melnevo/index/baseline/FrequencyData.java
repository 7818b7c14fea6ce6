package com.melnevo.index.baseline;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The frequency for a time duration as shares of the time spent in each phase (red/yellow/green).
 *
 */
@IndexValueClass(containedInBackup = true)
public record FrequencyData(
		@JsonProperty double green,
		@JsonProperty double yellow,
		@JsonProperty double red
) implements Serializable {
	private static final long serialVersionUID = 1L;
}
