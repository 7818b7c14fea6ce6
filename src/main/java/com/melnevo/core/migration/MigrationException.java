package com.melnevo.core.migration;

/** Signals that data (a file, a stored value, ...) could not be migrated to the current version. */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public MigrationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
