package com.melnevo.index.ai.merge_request;

import java.io.Serial;

/** Thrown if an AI review of a merge request could not be done. */
public class MergeRequestReviewException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MergeRequestReviewException(String message) {
		super(message);
	}

	/** Constructor. */
	public MergeRequestReviewException(String message, Throwable cause) {
		super(message, cause);
	}
}
