package com.melnevo.service.base;

import java.io.IOException;

/** Thrown when an uploaded file turns out to be an executable program, which uploads must not contain. */
public class ExecutableFileException extends IOException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExecutableFileException(String message) {
		super(message);
	}
}
