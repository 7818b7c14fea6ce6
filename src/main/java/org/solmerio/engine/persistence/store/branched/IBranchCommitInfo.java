package org.solmerio.engine.persistence.store.branched;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/** Information on a commit stored in a branched store. */
public interface IBranchCommitInfo {

	/** Returns the branch of the commit. */
	String getBranchName();

	/** Returns the timestamp of the commit. */
	long getTimestamp();

	/** Returns branch and timestamp of the parent commit, or {@code null} if the commit has none. */
	@Nullable
	Pair<String, Long> getParentCommitBranchAndTimestamp();
}
