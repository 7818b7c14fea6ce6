package org.solmerio.engine.index.resource;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The resource type identifies whether a resource is test code, a Simulink
 * model or has been excluded from content.
 */
@ExportToTypeScript
public enum EExtendedResourceType {
	/**
	 * Constants are stored inside EnumSets per path, so a path can carry several types at once.
	 */
	CONTENT_EXCLUDED,

	TEST_CODE,
	SIMULINK_MODEL,

	/** A Simulink data dictionary. */
	SIMULINK_DATA_DICTIONARY
}
