package org.solmerio.engine.sourcecode.coverage;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The details of an available test together with its cluster (tests are prioritized per cluster) and partition. */
public class ClusteredTestDetails extends TestDetails {

	private static final long serialVersionUID = 1L;

	/** The id of the cluster of the test. */
	@JsonProperty("clusterId")
	private final String clusterId;

	/** The partition the coverage of the test is uploaded to, if known. */
	@JsonProperty("partition")
	private final @Nullable String partition;

	/** Constructor. */
	@JsonCreator
	public ClusteredTestDetails(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("sourcePath") @Nullable String sourcePath, @JsonProperty("content") @Nullable String content,
			@JsonProperty("clusterId") String clusterId, @JsonProperty("partition") @Nullable String partition) {
		super(uniformPath, sourcePath, content);
		this.clusterId = clusterId;
		this.partition = partition;
	}

	/** Returns the id of the cluster of the test. */
	public String getClusterId() {
		return clusterId;
	}

	/** Returns the partition the coverage of the test is uploaded to, if known. */
	public @Nullable String getPartition() {
		return partition;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return super.equals(other) && clusterId.equals(((ClusteredTestDetails) other).clusterId)
				&& Objects.equals(partition, ((ClusteredTestDetails) other).partition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), clusterId, partition);
	}
}
