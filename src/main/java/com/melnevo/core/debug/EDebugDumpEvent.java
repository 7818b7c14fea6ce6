package com.melnevo.core.debug;

/**
 * The events after which debug dumps can be written.
 */
public enum EDebugDumpEvent {

	/** Before the data of a project is rolled back. */
	PRE_ROLLBACK,

	/** After the data of a project was rolled back. */
	POST_ROLLBACK,

	/** A Git repository connector found a need for a rollback. */
	GIT_TRIGGERED_ROLLBACK,

	/** A user requested a dump of a Git repository. */
	USER_REQUESTED_GIT_DUMP
}
