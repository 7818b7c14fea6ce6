package com.melnevo.index.issues.codebeamer.client.model;

/**
 * How changes of a referenced tracker item mark the referencing item as suspect.
 */
public enum ESuspectPropagation {

	/** Changes are not propagated. */
	DO_NOT_PROPAGATE,

	/** Changes of the referenced item mark the referencing item as suspect. */
	PROPAGATE,

	/** Changes of the referencing item mark the referenced item as suspect. */
	REVERSE
}
