package org.solmerio.engine.index.repository.committree;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.committree.CommitTreeRevision;

/**
 * Renames branch names (e.g. by the branch transformation of a repository connector) and maps renamed names back to
 * the original ones ("unrename"), for the branch names of commit tree revisions and commit descriptors.
 */
public interface IBranchRenameHandler {

	/** Returns the mapping from original to renamed branch names known so far, sorted by the original names. */
	PairList<String, String> getSortedMapping();

	/** Returns the commit descriptor with its branch renamed; null is passed through. */
	@Nullable
	CommitDescriptor renameBranch(@Nullable CommitDescriptor commitDescriptor);

	/** Returns the renamed branch name. */
	String renameBranch(String branchName);

	/** Returns the original name of the renamed branch name. */
	String unrenameBranch(String branchName);

	/** Returns the revision with its branch renamed. */
	CommitTreeRevision renameBranch(CommitTreeRevision revision);

	/** Returns the revision with its branch's original name. */
	CommitTreeRevision unrenameBranch(CommitTreeRevision revision);

	/** Returns the revisions with their branches renamed. */
	List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions);

	/** Returns the revisions with their branches' original names. */
	List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions);
}
