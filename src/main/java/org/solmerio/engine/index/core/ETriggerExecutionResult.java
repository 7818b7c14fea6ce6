package org.solmerio.engine.index.core;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Possible results of executing an {@link ITrigger}. */
@ExportToTypeScript
public enum ETriggerExecutionResult {

	/** Run completed with success. */
	RUN_SUCCESSFULLY,

	/** For some reason, the trigger should be scheduled again on the same commit. */
	RESCHEDULE_REQUESTED,

	/** A serious error occurred and the trigger should not be retried. */
	FAILED_BADLY,

	/** The trigger found the data inconsistent and requested a rollback (reported as its output commit). */
	ROLLBACK_REQUESTED

}
