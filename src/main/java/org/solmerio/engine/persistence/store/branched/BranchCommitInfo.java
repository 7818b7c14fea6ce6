package org.solmerio.engine.persistence.store.branched;

import java.io.Serializable;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/** A commit of a branched store, named as in {@link PlainCommitLayeringDataLayout}, with its parent commit. */
public class BranchCommitInfo implements IBranchCommitInfo, Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the commit. */
	private final byte[] commitName;

	/** The name of the parent commit, or {@code null}. */
	private final byte @Nullable [] parentCommitName;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName, byte @Nullable [] parentCommitName) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the name of the parent commit, or {@code null}. */
	public byte @Nullable [] getParentCommitName() {
		return parentCommitName;
	}

	@Override
	public String getBranchName() {
		return PlainCommitLayeringDataLayout.parseCommitName(commitName).getFirst();
	}

	@Override
	public long getTimestamp() {
		return PlainCommitLayeringDataLayout.parseCommitName(commitName).getSecond();
	}

	@Override
	public @Nullable Pair<String, Long> getParentCommitBranchAndTimestamp() {
		if (parentCommitName == null) {
			return null;
		}
		return PlainCommitLayeringDataLayout.parseCommitName(parentCommitName);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof BranchCommitInfo info && Arrays.equals(commitName, info.commitName)
				&& Arrays.equals(parentCommitName, info.parentCommitName);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(commitName) + Arrays.hashCode(parentCommitName);
	}

	@Override
	public String toString() {
		return getBranchName() + "@" + getTimestamp() + " (parent " + getParentCommitBranchAndTimestamp() + ")";
	}
}
