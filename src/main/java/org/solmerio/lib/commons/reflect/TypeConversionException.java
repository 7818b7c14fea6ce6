package org.solmerio.lib.commons.reflect;

import java.io.Serial;

/** Signals that a value could not be converted to the requested type. */
public class TypeConversionException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TypeConversionException(String message) {
		super(message);
	}

	/** Constructor. */
	public TypeConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
