package com.melnevo.index.task;

/** The states of a {@link Task} in its life cycle. */
public enum ETaskStatus {

	/** The task is still to be done. */
	OPEN,

	/** The task was worked on and waits for verification. */
	RESOLVED,

	/** The resolution of the task was verified. */
	VERIFIED,

	/** The task was dropped without being done. */
	DISCARDED
}
