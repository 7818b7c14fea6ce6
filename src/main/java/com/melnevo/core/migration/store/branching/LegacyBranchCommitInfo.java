package com.melnevo.core.migration.store.branching;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;

/** A commit of the legacy branching layer of a store (see {@link LegacyBranchingLayer}). */
public class LegacyBranchCommitInfo {

	private final BranchCommitInfo commitInfo;

	/** Constructor. */
	public LegacyBranchCommitInfo(BranchCommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	/** Returns the name of the commit in the store. */
	public byte[] getCommitName() {
		return commitInfo.getCommitName();
	}

	/** Returns the branch of the commit. */
	public String getBranchName() {
		return commitInfo.getBranchName();
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commitInfo.getTimestamp();
	}

	/** Returns the commit as commit descriptor. */
	public CommitDescriptor toCommitDescriptor() {
		return new CommitDescriptor(getBranchName(), getTimestamp());
	}
}
