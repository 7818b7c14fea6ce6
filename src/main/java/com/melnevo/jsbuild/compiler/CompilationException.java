package com.melnevo.jsbuild.compiler;

import com.melnevo.jsbuild.JsBuildException;

/** Signals that a compilation of the Closure compiler could not be run or its reports could not be written. */
public class CompilationException extends JsBuildException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CompilationException(Throwable cause) {
		super(cause);
	}
}
