package com.melnevo.index.portfolio.code_quality_trend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A data sample for a code quality trend plot diagram.
 */
@IndexValueClass
public record CodeQualityTrendSample(
		@JsonProperty("timestamp") long timestamp,
		@JsonProperty("sourceLinesOfCode") @Nullable Double sourceLinesOfCode,
		@JsonProperty("findingsDensity") @Nullable Double findingsDensity
) implements Serializable {

	/**
	 * Fixed serial version for stored samples; both metric fields may be null independently.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @return true if at least one of the values in this sample is set, and false if everything is null.
	 */
	public boolean hasValue() { return sourceLinesOfCode != null || findingsDensity != null; }
}
