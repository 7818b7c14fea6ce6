package com.melnevo.index.comments;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Utilities for the findings that review comments are about. */
public final class FindingUtils {

	private FindingUtils() {
	}

	/** Returns whether the finding was introduced by the commit, i.e. its birth is the commit. */
	public static boolean findingWasAddedInCommit(TrackedFinding finding, CommitDescriptor commit) {
		CommitDescriptor birth = finding.getBirthCommit();
		return birth != null && birth.getTimestamp() == commit.getTimestamp()
				&& birth.getBranchName().equals(commit.getBranchName());
	}
}
