package com.melnevo.core.committree;

import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** This interface represents a node, which is used in the commit tree. */
public interface ICommitTreeNode {

	/** Returns the revision of this commit. */
	CommitTreeRevision getRevision();

	/** Returns the original timestamp of this commit. */
	long getOriginalTimestamp();

	/** Returns the branchname of this commit. */
	String getBranchName();

	/** Returns the revisions of all parents. */
	List<CommitTreeRevision> getParentRevisions();

	/** Returns all parents, even empty ones. */
	UnmodifiableList<? extends ICommitTreeNode> getParents();

	/** Returns all non-empty parents. */
	List<? extends ICommitTreeNode> getNonEmptyParents();

	/** Returns the adjusted timestamp of this node. May be empty if the timestamp is not known. */
	OptionalLong getAdjustedTimestamp();

	/** Returns a {@link CommitDescriptor} with the adjusted timestamp of this commit. */
	CommitDescriptor getCommitDescriptorWithAdjustedTimestamp();

	/** Same as {@link #getCommitDescriptorWithAdjustedTimestamp()} (the name the older callers use). */
	default CommitDescriptor getAdjustedCommitDescriptor() {
		return getCommitDescriptorWithAdjustedTimestamp();
	}

	/** Returns a {@link CommitDescriptor} with the original timestamp of this commit. */
	CommitDescriptor getCommitDescriptorWithOriginalTimestamp();

	/** Returns the current state of this commit. */
	ECommitTreeNodeState getState();

	/** Copies the state from one commit to another */
	void copyState(ICommitTreeNode sourceNode);

	/** Returns the timestamp at which this commit was discovered. */
	long getDiscoveryTimestamp();

}
