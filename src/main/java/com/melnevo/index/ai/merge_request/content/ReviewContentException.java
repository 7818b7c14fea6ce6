package com.melnevo.index.ai.merge_request.content;

/**
 * Thrown if content needed to create a review for a merge request cannot be provided.
 */
public class ReviewContentException extends Exception {

	/**
	 * Both constructors pass through to Exception; the second keeps the underlying cause, such as
	 * a StorageException.
	 */
	private static final long serialVersionUID = 1L;

	public ReviewContentException(String message) {
		super(message);
	}

	public ReviewContentException(String message, Throwable cause) {
		super(message, cause);
	}
}
