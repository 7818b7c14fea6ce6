package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Raw format of a testwise_coverage file. The coverage of this non-flattened report thus refers to the {@link #tests}' uniformPaths. */
public class RawTestwiseReport {
	/** The tests and possibly partial execution units in this report. */
	@JsonProperty
	public final List<TestInfo> tests;

	/** The serialization format of the {@link TestInfo} for {@link #tests}. */
	@JsonProperty
	public final String format;

	/** Whether this report is partial. */
	@JsonProperty
	public final boolean partial;

	/**
	 * Create static instance.
	 */
	@JsonCreator
	public RawTestwiseReport(@JsonProperty List<TestInfo> tests, @JsonProperty String format, @JsonProperty boolean partial) {
		// The list is kept as given and may be null when the JSON omits it.
		this.tests = tests;
		this.format = format;
		this.partial = partial;
	}
}
