package com.melnevo.index.merge_request;

/** The state of a build job (e.g. a CI pipeline job) reported for the head commit of a merge request. */
public enum EMergeRequestBuildStatus {

	/** The job has terminated, whatever its outcome. */
	COMPLETED,

	/** The job is queued or running. */
	IN_PROGRESS,

	/** The platform reported a state that is not known. */
	UNKNOWN
}
