package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/** Unique identifier of a revision with respect to its branch. */
public class CommitTreeRevision implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String revision;
	/**
	 * Part of equals and hashCode, so revisions with equal ids on different branches are distinct
	 * keys.
	 */
	private String branchName;

	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	public CommitTreeRevision(long revision, String branchName) {
		this(String.valueOf(revision), branchName);
	}

	/** The name of the revision */
	public String getRevision() {
		return revision;
	}

	/** The name of the branch where the revision is contained */
	public String getBranchName() {
		return branchName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CommitTreeRevision other) {
			return Objects.equals(revision, other.revision) && Objects.equals(branchName, other.branchName);
		}
		return false;
	}

	@Override
	public String toString() {
		return revision + "@" + branchName;
	}

	/**
	 * Constructs unique key for use in storage systems.
	 */
	public byte[] toStorageKey() {
		// Branch comes first so keys of one branch share a prefix, for example "main:42" for
		// revision 42 on main.
		return StringUtils.stringToBytes(branchName + ":" + revision);
	}
}
