package com.melnevo.service.testgap.method_history;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The kind of an entry in the history of a method. Entries of the same commit are sorted in the order of the
 * constants.
 */
@ExportToTypeScript
public enum EMethodChangeType {

	/** The method was added. */
	ADDED,

	/** The code of the method was modified. */
	MODIFIED,

	/** The method was renamed (within its file). */
	RENAMED,

	/** The method was moved to another file. */
	MOVED,

	/** The method was executed by tests (in a test partition or in a cross-annotation project). */
	TESTED
}
