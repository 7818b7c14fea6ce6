package com.melnevo.index.gitbridge.abap;

/** Signals that the work tree holds several files for the same ABAP element. */
public class InconsistentAbapRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InconsistentAbapRepositoryException(String message) {
		super(message);
	}
}
