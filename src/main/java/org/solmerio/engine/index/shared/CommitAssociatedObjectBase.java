package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Abstract base class for objects associated with a commit.
 */
@ExportToTypeScript
public abstract class CommitAssociatedObjectBase implements Comparable<CommitAssociatedObjectBase>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The property name for the commit. */
	protected static final String COMMIT_PROPERTY = "commit";

	/** The commit. */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/** Constructor using an unbranched commit at the given timestamp. */
	protected CommitAssociatedObjectBase(long timestamp) {
		// The timestamp alone is turned into a descriptor without a branch.
		this(CommitDescriptor.createUnbranchedDescriptor(timestamp));
	}

	/** Constructor, storing a copy of the given commit. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		// Only the branch name and timestamp are taken over, so later changes to the given commit
		// do not affect this object. The commit must not be null.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}

	/** Returns the timestamp of the associated commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Setter for #commit. */
	public void setCommit(CommitDescriptor commit) {
		// Unlike the constructor, this stores the given instance as is, without copying, and
		// allows null. With a null commit, getTimestamp, compareTo and hashCode would fail.
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		// Objects are ordered only by their commit. Both commits must be non-null.
		return commit.compareTo(other.getCommit());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return commit.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof CommitAssociatedObjectBase) {
			CommitAssociatedObjectBase other = (CommitAssociatedObjectBase) obj;

			// Equality depends only on the commit. An object whose commit is null is never equal
			// to another one.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}
}
