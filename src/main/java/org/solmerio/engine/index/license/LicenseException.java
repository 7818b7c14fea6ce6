package org.solmerio.engine.index.license;

/** Signals that a license could not be read or is invalid. */
public class LicenseException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LicenseException(String message) {
		super(message);
	}

	/** Constructor. */
	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
