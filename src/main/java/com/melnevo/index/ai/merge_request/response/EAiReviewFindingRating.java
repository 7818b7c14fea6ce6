package com.melnevo.index.ai.merge_request.response;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * User's rating of an {@link AiReviewFinding}.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAiReviewFindingRating {
	/**
	 * The user considers the comment useful.
	 */
	POSITIVE,

	/**
	 * The user considers the comment not helpful.
	 */
	NEGATIVE
}
