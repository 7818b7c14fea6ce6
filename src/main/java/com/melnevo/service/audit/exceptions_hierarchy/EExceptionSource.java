package com.melnevo.service.audit.exceptions_hierarchy;

/**
 * Where an exception type of an exceptions hierarchy comes from. Exceptions of the analyzed code are kept in the
 * hierarchy even without sub-exceptions; exceptions of libraries and the language runtime only as ancestors of
 * exceptions of the analyzed code.
 */
public enum EExceptionSource {

	/** Declared in the analyzed code. */
	CODE(true),

	/** Declared in a third-party library. */
	LIBRARY(false),

	/** Declared in the runtime library of the language (e.g. the JDK). */
	LANGUAGE(false);

	/** Whether nodes of the source are kept in the hierarchy if they have no children. */
	private final boolean keepIfNoChildrenExist;

	EExceptionSource(boolean keepIfNoChildrenExist) {
		this.keepIfNoChildrenExist = keepIfNoChildrenExist;
	}

	/** Returns whether nodes of the source are kept in the hierarchy if they have no children. */
	public boolean isKeepIfNoChildrenExist() {
		return keepIfNoChildrenExist;
	}
}
