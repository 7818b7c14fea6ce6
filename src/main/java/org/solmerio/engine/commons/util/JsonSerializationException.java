package org.solmerio.engine.commons.util;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown if an object cannot be serialized to or deserialized from JSON. */
public class JsonSerializationException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JsonSerializationException(String message) {
		super(message);
	}

	/** Constructor. */
	public JsonSerializationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public JsonSerializationException(Throwable cause) {
		super(cause);
	}
}
