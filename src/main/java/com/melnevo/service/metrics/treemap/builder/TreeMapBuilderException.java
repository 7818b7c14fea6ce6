package com.melnevo.service.metrics.treemap.builder;

import java.io.Serial;

/** Signals that a treemap could not be built, e.g. because of an invalid query or metric. */
public class TreeMapBuilderException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TreeMapBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
