package com.melnevo.index.merge_request;

/** The state of a merge request on its code collaboration platform. */
public enum EMergeRequestStatus {

	/** The merge request is open and may still change. */
	OPEN,

	/** The merge request was merged into its target branch. */
	MERGED,

	/** Any other state, e.g. closed without merging or declined. */
	OTHER
}
