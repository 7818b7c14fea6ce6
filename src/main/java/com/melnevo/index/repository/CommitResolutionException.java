package com.melnevo.index.repository;

/**
 * Thrown if a commit needed for a computation on the commit history (e.g. the merge base of two commits) cannot be
 * resolved in the stored history.
 */
public class CommitResolutionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CommitResolutionException(String message) {
		super(message);
	}
}
