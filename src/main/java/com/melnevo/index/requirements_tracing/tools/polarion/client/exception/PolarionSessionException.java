package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

import java.io.Serial;

/** Signals that Polarion refused the session, i.e. the access token of the account was rejected. */
public class PolarionSessionException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PolarionSessionException(String message) {
		super(message);
	}
}
