package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of changes of a file in a repository. */
@ExportToTypeScript
public enum ERepositoryChangeType {

	/** The file was added. */
	ADD,

	/** The file was changed. */
	EDIT,

	/** The file was deleted. */
	DELETE,

	/** The file was moved (from its origin). */
	MOVE,

	/** The file was copied (from its origin). */
	COPY,

	/** The origin of the file changed (it now stems from another path). */
	ORIGIN_CHANGE;

	/** Returns the kind of change in the history of the element that this change of the file is. */
	public EElementHistoryChangeType toHistoryChangeType() {
		return switch (this) {
			case ADD -> EElementHistoryChangeType.ADD;
			case EDIT -> EElementHistoryChangeType.EDIT;
			case DELETE -> EElementHistoryChangeType.DELETE;
			case MOVE, ORIGIN_CHANGE -> EElementHistoryChangeType.MOVE;
			case COPY -> EElementHistoryChangeType.COPY;
		};
	}
}
