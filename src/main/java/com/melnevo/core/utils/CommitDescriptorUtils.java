package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Utilities for commits of projects. */
public final class CommitDescriptorUtils {

	private CommitDescriptorUtils() {
		// static only
	}

	/**
	 * Guesses the code commit to which a commit (e.g. of an external upload to a timestamp without repository commit)
	 * belongs: its first parent on the same branch, or else the latest commit of the branch before it.
	 */
	public static Optional<ParentedCommitDescriptor> guessCorrespondingCodeCommit(ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		CommitDescriptor firstParent = commit.getFirstParentCommit();
		if (firstParent != null && firstParent.isOnSameBranchAs(commit)) {
			return Optional.ofNullable(commitDescriptorIndex.getCommit(firstParent));
		}
		Optional<CommitDescriptor> before = commitDescriptorIndex.getFirstActualCommitBefore(commit, 0);
		if (before.isEmpty()) {
			return Optional.empty();
		}
		return Optional.ofNullable(commitDescriptorIndex.getCommit(before.get()));
	}
}
