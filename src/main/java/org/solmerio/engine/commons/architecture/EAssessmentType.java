package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The assessment of a dependency by the policies of an architecture. */
@ExportToTypeScript
public enum EAssessmentType {

	/** The dependency is allowed. */
	VALID,

	/** The dependency is not allowed, but tolerated. */
	TOLERATED,

	/** The dependency violates the architecture. */
	INVALID
}
