package com.melnevo.core.findings;

/** Signals that an SAP Code Inspector (SCI) check id has not the expected format. */
public class SciFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SciFormatException(String message) {
		super(message);
	}
}
