/*
 * Resolves commits by forwarding each two-argument call to the inherited three-argument
 * resolveCommit, adding a commit descriptor index supplied once at construction.
 */
package com.melnevo.core.index;

import org.solmerio.engine.index.core.CommitResolver;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** A commit resolver which collects the needed commit descriptors upfront. */
public class CommitResolverWithPreOpenedIndex extends CommitResolver {

	/** Index of parsed commits. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Constructor */
	public CommitResolverWithPreOpenedIndex(CommitDescriptorIndex commitDescriptorIndex) {
		// The same index instance is reused by every resolveCommit call on this resolver.
		this.commitDescriptorIndex = commitDescriptorIndex;
	}

	@Override
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IBranchingLayer branchingLayer)
			throws StorageException {
		// Commit and branching layer pass through unchanged, and any StorageException from the
		// inherited method propagates to the caller.
		return super.resolveCommit(commit, branchingLayer, commitDescriptorIndex);
	}
}
