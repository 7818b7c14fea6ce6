package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of changes a commit can contain. */
@ExportToTypeScript
public enum ECommitType {

	/** A change of code. */
	CODE_COMMIT,

	/** A change of the architecture. */
	ARCHITECTURE_CHANGE,

	/** A change of the findings blacklist (e.g. a tolerated finding). */
	BLACKLIST_COMMIT,

	/** A code review. */
	CODE_REVIEW,

	/** An upload of an external analysis. */
	EXTERNAL_ANALYSIS,

	/** A change of a source library. */
	SOURCE_LIBRARY_CHANGE
}
