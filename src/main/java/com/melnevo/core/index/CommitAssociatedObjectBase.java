package com.melnevo.core.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for objects which are associated to a commit.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class CommitAssociatedObjectBase implements Serializable, Comparable<CommitAssociatedObjectBase> {

	private static final long serialVersionUID = 1L;

	protected static final String COMMIT_PROPERTY = "commit";

	/**
	 * The commit associated with this object.
	 */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/**
	 * Creates a new instance which belongs to the given commit (on the mainline branch).
	 */
	protected CommitAssociatedObjectBase(long timestamp) {
		// Converts the bare timestamp into an unbranched commit descriptor.
		this(CommitDescriptor.createUnbranchedDescriptor(timestamp));
	}

	/** Creates a new instance which belongs to the given commit. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		// The constructor stores a copy, so later changes to the caller's descriptor do not affect
		// this object; setCommit below stores the given reference instead.
		this.commit = new CommitDescriptor(commit);
	}

	/**
	 * Returns the timestamp of the commit that this object belongs to.
	 */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/**
	 * Returns the commit that this object belongs to.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Updates the commit that this object belongs to. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		// Ordering is purely by commit; subclass fields are ignored.
		return commit.compareTo(other.getCommit());
	}

	@Override
	public int hashCode() {
		// Consistent with equals: both depend only on the commit, so different subclass objects on
		// the same commit are equal and hash alike.
		return commit.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof CommitAssociatedObjectBase other) {
			// Any subclass instance with an equal commit counts as equal, regardless of its
			// concrete type or other state.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}

}
