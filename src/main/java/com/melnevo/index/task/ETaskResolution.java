package com.melnevo.index.task;

/** How a {@link Task} was resolved. */
public enum ETaskResolution {

	/** The task is not resolved (yet). */
	NONE,

	/** The task was done. */
	DONE,

	/** The task could not be done. */
	INFEASIBLE
}
