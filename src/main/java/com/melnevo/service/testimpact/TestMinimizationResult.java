package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.List;

/** Represents the test minimization including the cluster and its coverage. */
public class TestMinimizationResult {

	/**
	 * Shared JSON name for the field and the creator parameter, so serialized and deserialized
	 * property names always match.
	 */
	private static final String COVERAGE = "coverage";


	/** The coverage of the minimized testset. */
	@JsonProperty(COVERAGE)
	private double retainedTestCoverage;

	/** All test clusters. */
	@JsonProperty
	private List<PrioritizableTestCluster> testCluster;

	/**
	 * Jackson builds instances through this constructor. The coverage value is read from the
	 * "coverage" property, and the cluster list from the parameter's own name.
	 */
	@JsonCreator
	public TestMinimizationResult(@JsonProperty List<PrioritizableTestCluster> testCluster,
								  @JsonProperty(COVERAGE) double retainedTestCoverage) {
		this.testCluster = testCluster;
		this.retainedTestCoverage = retainedTestCoverage;
	}

	public double getRetainedTestCoverage() {
		return retainedTestCoverage;
	}

	public List<PrioritizableTestCluster> getTestCluster() {
		return testCluster;
	}
}
