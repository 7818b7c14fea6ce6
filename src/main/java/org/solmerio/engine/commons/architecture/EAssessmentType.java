package org.solmerio.engine.commons.architecture;

/** The assessment of a dependency by the policies of an architecture. */
public enum EAssessmentType {

	/** The dependency is allowed. */
	VALID,

	/** The dependency is not allowed, but tolerated. */
	TOLERATED,

	/** The dependency violates the architecture. */
	INVALID
}
