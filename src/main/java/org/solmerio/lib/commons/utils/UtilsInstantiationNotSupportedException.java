package org.solmerio.lib.commons.utils;

/**
 * Thrown by the private constructors of utility classes, which hold only static members and must never be
 * instantiated (not even through reflection).
 */
public class UtilsInstantiationNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		super("Utility classes must not be instantiated.");
	}
}
