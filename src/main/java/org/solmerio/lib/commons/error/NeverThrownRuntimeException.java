package org.solmerio.lib.commons.error;

/**
 * Exception type for generic parameters that declare a thrown exception, where the code in question
 * actually throws none. It can never be created, so it is never thrown.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private NeverThrownRuntimeException() {
		// never created
	}
}
