package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The test information of a method in one coverage partition: the commit whose coverage last executed the method.
 * Ordered by commit, so the maximum of several infos is the most recent one.
 */
@IndexValueClass
public class AssociatedMethodTestInfo implements Serializable, Comparable<AssociatedMethodTestInfo> {

	private static final long serialVersionUID = 1L;

	private static final Comparator<AssociatedMethodTestInfo> COMPARATOR = Comparator
			.comparing(AssociatedMethodTestInfo::getCommit).thenComparing(AssociatedMethodTestInfo::getPartition)
			.thenComparing(AssociatedMethodTestInfo::getLocation);

	/** The coverage partition. */
	private final String partition;

	/** The location of the tested method. */
	private final MethodLocation location;

	/** The commit of the coverage that executed the method. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public AssociatedMethodTestInfo(String partition, MethodLocation location, CommitDescriptor commit) {
		this.partition = partition;
		this.location = location;
		this.commit = commit;
	}

	/** Returns the coverage partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the location of the tested method. */
	public MethodLocation getLocation() {
		return location;
	}

	/** Returns the uniform path of the tested method. */
	public UniformPath getUniformPath() {
		return location.getUniformPath();
	}

	/** Returns the region the test information is associated with. */
	public OffsetBasedRegion getAssociatedRegion() {
		return location.getRegion();
	}

	/** Returns the commit of the coverage that executed the method. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the test, i.e. of {@link #getCommit()}. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns this test information associated with the location of the given method. */
	public AssociatedMethodTestInfo withAssociatedMethod(AssociatedMethodInfo method) {
		return new AssociatedMethodTestInfo(partition, method.getLocation(), commit);
	}

	/** Returns this test information associated with the location of the given method and the given commit. */
	public AssociatedMethodTestInfo withAssociatedMethodAndCommit(AssociatedMethodInfo method,
			CommitDescriptor newCommit) {
		return new AssociatedMethodTestInfo(partition, method.getLocation(), newCommit);
	}

	@Override
	public int compareTo(AssociatedMethodTestInfo other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof AssociatedMethodTestInfo info && partition.equals(info.partition)
				&& location.equals(info.location) && commit.equals(info.commit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(partition, location, commit);
	}

	@Override
	public String toString() {
		return location + " tested in " + partition + " at " + commit;
	}
}
