package com.melnevo.core.ai.routing;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The attributes of a request for an AI model that routing preconditions compare. */
@ExportToTypeScript
public enum EAiModelRoutingAttribute {

	/** The task. */
	TASK,

	/** The complexity of the task. */
	TASK_COMPLEXITY,

	/** The requesting user. */
	USER,

	/** The groups of the requesting user. */
	GROUP,

	/** The project. */
	PROJECT,

	/** The task details (e.g. the review agent). */
	TASK_DETAILS
}
