package com.melnevo.index.repository.sap.abapsystem.importer.snc;

/** Signals a problem with Secure Network Communication (SNC) to an SAP system, e.g. with its credentials. */
public class SncException extends Exception {

	private static final long serialVersionUID = 1L;

	public SncException(String message) {
		super(message);
	}

	public SncException(String message, Throwable cause) {
		super(message, cause);
	}
}
