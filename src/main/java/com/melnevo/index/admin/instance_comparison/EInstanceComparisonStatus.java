package com.melnevo.index.admin.instance_comparison;

/** The state of an instance comparison snapshot creation or comparison computation. */
public enum EInstanceComparisonStatus {

	/** Still running. */
	IN_PROGRESS,

	/** Completed successfully. */
	SUCCESS,

	/** Failed; the error message is stored with the snapshot or computation. */
	FAILURE
}
