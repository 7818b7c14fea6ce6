package org.solmerio.engine.service.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Order in which entries of an element should be sorted.
 */
@ExportToTypeScript
public enum ESortOrder {

	/** Sort entries in ascending order */
	ASCENDING,

	/** Sort entries in descending order */
	DESCENDING

}
