package org.solmerio.engine.index.shared;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of changes in the history of an element (file). */
@ExportToTypeScript
public enum EElementHistoryChangeType {

	/** The element was added. */
	ADD("Added"),

	/** The element was changed. */
	EDIT("Edited"),

	/** The element was deleted. */
	DELETE("Deleted"),

	/** The element was moved from another path. */
	MOVE("Moved"),

	/** The element was copied from another path. */
	COPY("Copied"),

	/** An external analysis was uploaded for the element. */
	EXTERNAL_ANALYSIS_UPLOAD("External analysis upload");

	/** The changes after which the element has an origin (another path it came from). */
	public static final Set<EElementHistoryChangeType> ORIGIN_CHANGE = EnumSet.of(MOVE, COPY);

	/** The name of the change shown to users. */
	public final String displayName;

	/** Constructor. */
	EElementHistoryChangeType(String displayName) {
		this.displayName = displayName;
	}
}
