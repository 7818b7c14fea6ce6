package com.melnevo.index.repository.artifact_store;

import java.util.regex.Pattern;

/** Thrown when an item path (e.g. a revision, date or branch name) cannot be extracted from a full path. */
public class ExtractionFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param extractedItemDescription what was to be extracted, e.g. "revision path" or "branch name"
	 */
	public ExtractionFailedException(String extractedItemDescription, Pattern extractionPattern, String fullPath) {
		super("Could not extract the " + extractedItemDescription + " from '" + fullPath + "' with the pattern '"
				+ extractionPattern.pattern() + "'.");
	}
}
