package com.melnevo.service.documentation;

/** Thrown if the documentation of a configuration cannot be built. */
public class DocumentationBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DocumentationBuilderException(String message) {
		super(message);
	}
}
