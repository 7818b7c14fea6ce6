package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of changes a commit can contain. */
@ExportToTypeScript
public enum ECommitType {

	/** A change of code. */
	CODE_COMMIT("Code Commit"),

	/** A change of the architecture. */
	ARCHITECTURE_CHANGE("Architecture Change"),

	/** A change of the findings blacklist (e.g. a tolerated finding). */
	BLACKLIST_COMMIT("Blacklist Commit"),

	/** A code review. */
	CODE_REVIEW("Code Review"),

	/** An upload of an external analysis. */
	EXTERNAL_ANALYSIS("External Analysis"),

	/** A change of a source library. */
	SOURCE_LIBRARY_CHANGE("Source Library Change");

	/** The name shown to users (e.g. as monitoring label). */
	public final String readableName;

	ECommitType(String readableName) {
		this.readableName = readableName;
	}
}
