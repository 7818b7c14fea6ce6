package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information about a method as stored in the {@link MethodInfoIndex}: its name, lines, when it was created and last
 * changed, whether it is trivial, and its predecessors in the parent commits of the commit that last updated the
 * information (one per parent, in the order of the parents).
 */
@IndexValueClass(containedInBackup = true)
public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the method. */
	private final String methodName;

	/** The lines of the method. */
	private final LineBasedRegion lineBasedRegion;

	/** The timestamp of the commit that added the method. */
	private final long creationTimestamp;

	/** The timestamp of the commit that last changed the method. */
	private final long lastChangedTimestamp;

	/** Whether the method is trivial (e.g. a simple getter). */
	private final boolean trivial;

	/** Whether the method really changed compared to (one of) its predecessors. */
	private final boolean realChangeSincePredecessor;

	/** The commit that last updated this information. */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** The predecessors of the method, one per parent commit of {@link #lastInfoUpdateCommit}. */
	private final List<MethodPredecessor> predecessors;

	/** Constructor. */
	public MethodInfo(String methodName, LineBasedRegion lineBasedRegion, long creationTimestamp,
			long lastChangedTimestamp, boolean trivial, boolean realChangeSincePredecessor,
			CommitDescriptor lastInfoUpdateCommit, List<MethodPredecessor> predecessors) {
		this.methodName = methodName;
		this.lineBasedRegion = lineBasedRegion;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.trivial = trivial;
		this.realChangeSincePredecessor = realChangeSincePredecessor;
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.predecessors = List.copyOf(predecessors);
	}

	/** Copy constructor. */
	protected MethodInfo(MethodInfo other) {
		this(other.methodName, other.lineBasedRegion, other.creationTimestamp, other.lastChangedTimestamp,
				other.trivial, other.realChangeSincePredecessor, other.lastInfoUpdateCommit, other.predecessors);
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the lines of the method. */
	public LineBasedRegion getLineBasedRegion() {
		return lineBasedRegion;
	}

	/** Returns the timestamp of the commit that added the method. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Returns the timestamp of the commit that last changed the method. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Returns whether the method is trivial. */
	public boolean isTrivial() {
		return trivial;
	}

	/** Returns whether the method really changed compared to its predecessor. */
	public boolean hadARealChangeSinceItsPredecessor() {
		return realChangeSincePredecessor;
	}

	/** Returns the commit that last updated this information. */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/** Returns the predecessors, one per parent commit. */
	public List<MethodPredecessor> getPredecessors() {
		return predecessors;
	}

	/**
	 * Returns whether the method counts for the test gap treemap: it must not be trivial, not be test code and lie in
	 * a code scope with enabled test gap analysis.
	 */
	public boolean isRelevantForTgaTreemap(boolean isTestCode, boolean isTgaEnabled) {
		return isTgaEnabled && !isTestCode && !trivial;
	}

	/**
	 * Returns the parent commit on the given branch and the method key of the predecessor there, or {@code null} if
	 * the method has no predecessor on that branch.
	 */
	public @Nullable Pair<CommitDescriptor, String> extractPredecessorInBranch(String branch) {
		for (MethodPredecessor predecessor : predecessors) {
			if (predecessor.parentCommit().isOnBranch(branch)) {
				return new Pair<>(predecessor.parentCommit(), predecessor.methodKey());
			}
		}
		return null;
	}

	/**
	 * Returns the parent commit with the given index if the method is semantically equivalent to its predecessor in
	 * that parent, i.e. test information may be carried over along that edge.
	 */
	public Optional<CommitDescriptor> getSemanticallyEquivalentPredecessorCommitForBranchIndex(int branchIndex) {
		if (branchIndex < 0 || branchIndex >= predecessors.size()) {
			return Optional.empty();
		}
		MethodPredecessor predecessor = predecessors.get(branchIndex);
		if (!predecessor.semanticallyEquivalent()) {
			return Optional.empty();
		}
		return Optional.of(predecessor.parentCommit());
	}

	/**
	 * Returns the last change timestamp of the predecessor in the given parent commit, or the last change timestamp of
	 * this method if it has no predecessor there.
	 */
	public long getLastChangeTimestampForPredecessorCommit(CommitDescriptor parentCommit) {
		for (MethodPredecessor predecessor : predecessors) {
			if (predecessor.parentCommit().equals(parentCommit)) {
				return predecessor.lastChangeTimestamp();
			}
		}
		return lastChangedTimestamp;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		MethodInfo info = (MethodInfo) other;
		return creationTimestamp == info.creationTimestamp && lastChangedTimestamp == info.lastChangedTimestamp
				&& trivial == info.trivial && realChangeSincePredecessor == info.realChangeSincePredecessor
				&& methodName.equals(info.methodName) && lineBasedRegion.equals(info.lineBasedRegion)
				&& lastInfoUpdateCommit.equals(info.lastInfoUpdateCommit) && predecessors.equals(info.predecessors);
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, lineBasedRegion, lastChangedTimestamp, lastInfoUpdateCommit);
	}

	@Override
	public String toString() {
		return methodName + " " + lineBasedRegion + " (last changed " + lastChangedTimestamp + ")";
	}

	/**
	 * The predecessor of a method in a parent commit: the parent commit, the key of the predecessor method there, its
	 * last change timestamp and whether the method is semantically equivalent to it.
	 */
	@IndexValueClass(containedInBackup = true)
	public record MethodPredecessor(CommitDescriptor parentCommit, String methodKey, long lastChangeTimestamp,
			boolean semanticallyEquivalent) implements Serializable {
	}
}
