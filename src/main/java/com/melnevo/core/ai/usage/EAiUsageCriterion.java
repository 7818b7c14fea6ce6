package com.melnevo.core.ai.usage;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The criteria by which AI usage can be grouped (the components of {@link AiUsageCriteria}). */
@ExportToTypeScript
public enum EAiUsageCriterion {

	/** The requesting user. */
	USERNAME,

	/** The project. */
	PROJECT,

	/** The model. */
	MODEL,

	/** The task. */
	TASK,

	/** The task details (e.g. the review agent). */
	TASK_DETAILS
}
