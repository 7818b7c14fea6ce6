package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A uniform path in a partition (e.g. of an external upload). */
public class PartitionAndPath implements Serializable, Comparable<PartitionAndPath> {

	private static final long serialVersionUID = 1L;

	/** The partition. */
	private final String partition;

	/** The uniform path. */
	private final String uniformPath;

	/** Constructor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Constructor. */
	public PartitionAndPath(String partition, UniformPath uniformPath) {
		this(partition, uniformPath.toString());
	}

	/** Returns the partition and path of a test coverage unit. */
	public static PartitionAndPath forCoverageUnit(String partition, String coverageUnitPath) {
		return new PartitionAndPath(partition, coverageUnitPath);
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path, parsed. */
	public UniformPath toUniformPath() {
		return UniformPath.parse(uniformPath);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof PartitionAndPath that && that.partition.equals(partition)
				&& that.uniformPath.equals(uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	@Override
	public int compareTo(PartitionAndPath other) {
		int result = partition.compareTo(other.partition);
		if (result != 0) {
			return result;
		}
		return uniformPath.compareTo(other.uniformPath);
	}

	@Override
	public String toString() {
		return partition + ":" + uniformPath;
	}
}
