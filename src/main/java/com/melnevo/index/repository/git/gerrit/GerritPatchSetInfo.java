package com.melnevo.index.repository.git.gerrit;

import java.util.Comparator;
import java.util.Objects;

/**
 * A patch set of a Gerrit change, which Melnevo analyzes on its own branch
 * {@code <prefix><change>/<patch set>} (see {@link GerritUtils#GERRIT_BRANCH_PREFIX}).
 */
public final class GerritPatchSetInfo implements Comparable<GerritPatchSetInfo> {

	private static final Comparator<GerritPatchSetInfo> COMPARATOR = Comparator
			.comparingLong(GerritPatchSetInfo::getChangeNumber).thenComparingLong(GerritPatchSetInfo::getPatchSetNumber);

	/** The (numeric) change number. */
	private final long changeNumber;

	/** The number of the patch set within the change. */
	private final long patchSetNumber;

	/** Constructor. */
	public GerritPatchSetInfo(long changeNumber, long patchSetNumber) {
		this.changeNumber = changeNumber;
		this.patchSetNumber = patchSetNumber;
	}

	/** Returns the change number. */
	public long getChangeNumber() {
		return changeNumber;
	}

	/** Returns the patch set number within the change. */
	public long getPatchSetNumber() {
		return patchSetNumber;
	}

	/** Returns the prefix that all patch set branches of this change share. */
	public String getChangeBranchNamePrefix() {
		return GerritUtils.GERRIT_BRANCH_PREFIX + changeNumber + "/";
	}

	/** Returns the name of the branch Melnevo analyzes this patch set on. */
	public String getBranchName() {
		return getChangeBranchNamePrefix() + patchSetNumber;
	}

	/** Returns Gerrit's ref of this patch set, e.g. {@code refs/changes/45/12345/3}. */
	public String getGerritRefName() {
		return String.format("refs/changes/%02d/%d/%d", changeNumber % 100, changeNumber, patchSetNumber);
	}

	/** Orders by change, then by patch set. */
	@Override
	public int compareTo(GerritPatchSetInfo other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GerritPatchSetInfo info && changeNumber == info.changeNumber
				&& patchSetNumber == info.patchSetNumber;
	}

	@Override
	public int hashCode() {
		return Objects.hash(changeNumber, patchSetNumber);
	}

	@Override
	public String toString() {
		return "change " + changeNumber + ", patch set " + patchSetNumber;
	}
}
