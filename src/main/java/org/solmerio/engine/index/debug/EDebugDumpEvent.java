package org.solmerio.engine.index.debug;

/** The events after which debug information can be dumped (see {@link DebugDumper}). */
public enum EDebugDumpEvent {

	/** Before a rollback is performed. */
	PRE_ROLLBACK,

	/** After a rollback was performed. */
	POST_ROLLBACK,

	/** A Git repository requested a rollback. */
	GIT_TRIGGERED_ROLLBACK,

	/** A user requested a dump of a Git repository. */
	USER_REQUESTED_GIT_DUMP
}
