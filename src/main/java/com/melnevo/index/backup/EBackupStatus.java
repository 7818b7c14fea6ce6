package com.melnevo.index.backup;

/**
 * The status of a backup export or import. The declaration order ranks the statuses of finished parts from best to
 * worst, so that the maximum of several statuses is the overall one.
 */
public enum EBackupStatus {

	/** The backup operation is still running. */
	IN_PROGRESS,

	/** The backup operation finished successfully. */
	SUCCESS,

	/** The backup operation failed. */
	FAILURE
}
