package com.melnevo.service.merge_request.metrics;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * How an element (file or non-code element) changed between the start and the end of a single metric delta.
 */
@ExportToTypeScript
public enum EChangeType {

	/** The element exists only at the end. */
	ADD,

	/** The element exists only at the start. */
	DELETE,

	/** The element exists at both points and its metric value changed. */
	MODIFY,

	/**
	 * The element was (heuristically) found to be moved or renamed: it exists at the end under a path that did not
	 * exist at the start, and the start value was taken from its former path.
	 */
	MOVE,

	/** The element exists at both points and its metric value did not change. */
	UNCHANGED
}
