package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

/** Signals that communicating with an SAP system via RFC failed or could not be set up. */
public class SapSystemCommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SapSystemCommunicationException(String message) {
		super(message);
	}

	public SapSystemCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
