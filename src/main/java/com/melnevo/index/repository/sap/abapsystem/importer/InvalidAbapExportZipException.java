package com.melnevo.index.repository.sap.abapsystem.importer;

/**
 * Thrown when the ZIP file exported from an ABAP system that we have received via the interface is missing some
 * required information or contains invalid data.
 */
public class InvalidAbapExportZipException extends Exception {

	/**
	 * Fixed serial version, because exceptions are serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with a message to propagate back to the user explaining what exactly went wrong.
	 */
	public InvalidAbapExportZipException(String message) {
		// The message is meant for the user, so it should say what in the export ZIP was missing
		// or invalid.
		super(message);
	}

	/**
	 * Creates an exception with a message to propagate back to the user explaining what exactly went wrong and the
	 * actual cause that lead to it.
	 */
	public InvalidAbapExportZipException(String message, Throwable cause) {
		// Keeps the underlying cause for logs while the message stays user-facing.
		super(message, cause);
	}
}
