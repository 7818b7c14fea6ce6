package com.melnevo.index.ai.merge_request;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The lifecycle state of a single agent within a review.
 */
@ExportToTypeScript
@IndexValueClass
public enum EAgentStatus {
	/**
	 * SUCCEEDED and FAILED are terminal: only the finish step of the tracker sets them, together
	 * with an end timestamp.
	 */
	STARTING, THINKING, USING_TOOLS, SUCCEEDED, FAILED
}
