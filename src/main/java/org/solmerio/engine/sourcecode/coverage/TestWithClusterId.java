package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * A single test with a cluster ID representing it's timing.
 */
public class TestWithClusterId implements Comparable<TestWithClusterId> {

	/**
	 * The fully qualified name of the test. It is assumed that the name corresponds to a valid unit name as defined by
	 * {@link TestUniformPathUtils}.
	 */
	@JsonProperty
	public final String testName;
	
	/** The cluster id that represents the timing of the test. */
	@JsonProperty
	public final String clusterId;
	
	/** The type of the uniform path of this test. */
	@JsonProperty
	public final UniformPath.@Nullable EType type;

	/** The hash value of the content associated with the test. */
	@JsonProperty
	private final @Nullable String hash;

	/** The test partition the test is part of. */
	@JsonProperty
	private final String partition;

	/** JSON property for {@link #hash} */
	protected static final String HASH_PROPERTY = "hash";
	
	/** JSON property for {@link #partition} */
	protected static final String PARTITION_PROPERTY = "partition";

	/**
	 * Creates static instance.
	 */
	@JsonCreator
	public TestWithClusterId(@JsonProperty String testName, @JsonProperty UniformPath.@Nullable EType type,
			@JsonProperty @Nullable String hash, @JsonProperty String partition, @JsonProperty String clusterId) {
		this.testName = testName;
		this.type = type;
		this.hash = hash;
		this.partition = partition;
		this.clusterId = clusterId;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TestWithClusterId other) {
		// Ordering uses only the test name, so two tests with equal names but different cluster or
		// partition compare as equal.
		return testName.compareTo(other.testName);
	}

	/** Returns the uniform path of this test as a string. */
	public String getUniformPath() {
		return toUniformPath().toString();
	}

	/** Tries to convert this test into a {@link UniformPath}. */
	public UniformPath toUniformPath() {
		// Only EXECUTION_UNIT names are converted directly; any other type, including null, is
		// escaped as a test execution path.
		if (type == UniformPath.EType.EXECUTION_UNIT) {
			return TestUniformPathUtils.convertToExecutionUnitUniformPath(testName);
		}
		return TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(testName);
	}

	@Override
	public String toString() {
		return testName;
	}

	/** @see #hash */
	@Nullable
	public String getHash() {
		return hash;
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}
}
