package com.melnevo.index.ai.merge_request;

import org.solmerio.lib.commons.test.IndexValueClass;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of events in the history of a review agent run. */
@ExportToTypeScript
@IndexValueClass
public enum EReviewAgentEventType {

	/** The model was asked for its next step. */
	THINKING,

	/** The model reported a thought. */
	THOUGHT,

	/** The agent called a tool. */
	TOOL_CALL,

	/** The agent finished its review. */
	FINISHED,

	/** The agent failed. */
	FAILED
}
