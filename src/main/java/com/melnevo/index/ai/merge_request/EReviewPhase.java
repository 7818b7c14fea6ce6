package com.melnevo.index.ai.merge_request;

import org.solmerio.lib.commons.test.IndexValueClass;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The phases a merge request review runs through, in order. */
@ExportToTypeScript
@IndexValueClass
public enum EReviewPhase {

	/** The changes and the review agents are prepared. */
	PREPARING,

	/** The review agents review the changes. */
	REVIEWING,

	/** The findings of the agents are verified. */
	VERIFYING,

	/** The findings of the agents are merged. */
	CONSOLIDATING,

	/** The review is stored. */
	STORING
}
