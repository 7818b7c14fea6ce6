package com.melnevo.core.tfs;

/** Signals a failed interaction with an Azure DevOps / Team Foundation Server. */
public class TfsException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TfsException(String message) {
		super(message);
	}

	/** Constructor. */
	public TfsException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public TfsException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
