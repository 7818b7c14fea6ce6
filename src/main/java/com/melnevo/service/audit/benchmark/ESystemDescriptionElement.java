package com.melnevo.service.audit.benchmark;

/** The elements of system description files (see {@link SystemDescriptionReader}). */
public enum ESystemDescriptionElement {

	/** The root element describing the system. */
	SYSTEM,

	/** A tag (name and value) of the system. */
	TAG
}
