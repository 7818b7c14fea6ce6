package com.melnevo.jsbuild.compiler;

import com.melnevo.jsbuild.JsBuildException;

/**
 * Signals that a compilation of the Closure compiler produced errors in the sources, or could not be run or write its
 * reports.
 */
public class CompilationException extends JsBuildException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public CompilationException(Throwable cause) {
		super(cause);
	}
}
