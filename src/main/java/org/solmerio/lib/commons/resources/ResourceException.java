package org.solmerio.lib.commons.resources;

import java.io.Serial;

/** Signals that a {@link Resource} does not exist or cannot be read. */
public class ResourceException extends RuntimeException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ResourceException(String message) {
		super(message);
	}

	/** Constructor. */
	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
