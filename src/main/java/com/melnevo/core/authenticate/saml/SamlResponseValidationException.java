package com.melnevo.core.authenticate.saml;

/** Signals that a SAML response is not acceptable (wrong recipient, expired, unknown request, ...). */
public class SamlResponseValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SamlResponseValidationException(String message) {
		super(message);
	}
}
