package com.melnevo.service.testimpact.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Details of a clustered test before 8.0, consisting of the uniform path of the test, a nullable content information
 * and the cluster ID. Can be converted to a {@link TestWithClusterId}.
 */
public class ClusteredTestDetailsPre80 {
	@JsonProperty
	private final String uniformPath;

	@JsonProperty
	private final @Nullable String content;

	@JsonProperty
	private final String clusterId;

	@JsonCreator
	public ClusteredTestDetailsPre80(
			@JsonProperty String uniformPath,
			@JsonProperty @Nullable String content, @JsonProperty String clusterId) {
		this.content = content;
		this.uniformPath = uniformPath;
		this.clusterId = clusterId;
	}

	/**
	 * Returns the stored path escaped and converted to a test execution uniform path, so the
	 * getter's value can differ from the raw string passed in at construction.
	 */
	public String getUniformPath() {
		return TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(uniformPath)
				.toString();
	}

	/**
	 * The partition is not part of the legacy JSON and must be supplied by the caller; content may
	 * be null and is passed through unchanged.
	 */
	public TestWithClusterId withPartition(String partition) {
		// The legacy uniform path is treated as a test execution path.
		return new TestWithClusterId(uniformPath, UniformPath.EType.TEST_EXECUTION, content, partition, clusterId);
	}
}
