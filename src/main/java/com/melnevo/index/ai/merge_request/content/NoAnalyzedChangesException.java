package com.melnevo.index.ai.merge_request.content;

/**
 * Thrown when a review is attempted for a merge request that contains no files analyzed by Melnevo.
 */
public class NoAnalyzedChangesException extends ReviewContentException {

	private static final long serialVersionUID = 1L;

	public NoAnalyzedChangesException() {
		// As a ReviewContentException subtype, callers can catch this case separately to tell
		// "nothing to review" apart from a failure.
		super("A review cannot be performed because no files analyzed by Melnevo have been changed in this merge request.");
	}
}
