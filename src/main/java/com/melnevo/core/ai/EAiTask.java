package com.melnevo.core.ai;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The tasks for which Melnevo uses AI models; model routing rules select models per task (and complexity). */
@ExportToTypeScript
public enum EAiTask {

	/** Generating an architecture model of a project. */
	ARCHITECTURE_MODELING(EComplexity.HIGH),

	/** Suggesting a fix for a finding. */
	FIX_FINDING(EComplexity.MEDIUM),

	/** Reviewing a merge request with a review agent. */
	MERGE_REQUEST_REVIEW(EComplexity.HIGH),

	/** Consolidating the results of the review agents of a merge request review. */
	MERGE_REQUEST_REVIEW_CONSOLIDATION(EComplexity.MEDIUM),

	/** Verifying the comments of a merge request review. */
	MERGE_REQUEST_REVIEW_VERIFICATION(EComplexity.MEDIUM),

	/** Summarizing code. */
	SUMMARIZE_CODE(EComplexity.LOW),

	/** Computing embeddings to cluster tests (for test suggestions). */
	TEST_CLUSTERING(EComplexity.LOW);

	/** The complexity of the task. */
	private final EComplexity complexity;

	EAiTask(EComplexity complexity) {
		this.complexity = complexity;
	}

	/** Returns the complexity of the task (routing rules may select models by complexity). */
	public EComplexity getComplexity() {
		return complexity;
	}

	/** How demanding a task is for a model. */
	@ExportToTypeScript
	public enum EComplexity {

		/** Simple tasks, which small models handle well. */
		LOW,

		/** Tasks of medium difficulty. */
		MEDIUM,

		/** Demanding tasks, which need capable models. */
		HIGH
	}
}
