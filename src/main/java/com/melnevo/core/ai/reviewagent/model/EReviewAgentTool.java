package com.melnevo.core.ai.reviewagent.model;

/** The tools a review agent may use while reviewing a merge request. */
public enum EReviewAgentTool {

	/** Search and read the analyzed source code. */
	FILE_SEARCH,

	/** Look up dependencies of code. */
	DEPENDENCY_LOOKUP,

	/** Read the history of files. */
	COMMIT_HISTORY,

	/** Read the descriptions of finding types. */
	FINDING_DESCRIPTION,

	/** Read the findings of the code. */
	FINDINGS,

	/** Read the findings added by the merge request. */
	MERGE_REQUEST_ADDED_FINDINGS,

	/** Read work items (tickets, requirements, ...). */
	WORK_ITEM
}
