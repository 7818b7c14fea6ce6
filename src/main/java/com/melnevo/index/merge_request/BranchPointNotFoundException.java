package com.melnevo.index.merge_request;

import java.io.Serial;

/** Thrown if the point where the source branch of a merge request split off its target branch cannot be found. */
public class BranchPointNotFoundException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BranchPointNotFoundException(String message) {
		super(message);
	}
}
