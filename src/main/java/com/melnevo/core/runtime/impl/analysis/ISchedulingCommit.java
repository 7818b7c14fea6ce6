package com.melnevo.core.runtime.impl.analysis;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * The commit a job is scheduled for: a plain commit, or a commit together with its parent commit (as the change
 * persisters and processors need it).
 */
public sealed interface ISchedulingCommit extends Serializable {

	/** Returns the scheduling commit for the given plain commit. */
	static ISchedulingCommit plain(CommitDescriptor commit) {
		return new PlainCommit(commit);
	}

	/** A plain commit. */
	record PlainCommit(CommitDescriptor commit) implements ISchedulingCommit {
	}

	/** A commit with its parent. */
	record ParentedCommit(ParentedCommitDescriptor parentedCommit) implements ISchedulingCommit {
	}
}
