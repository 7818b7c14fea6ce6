package com.melnevo.index.gitbridge;

/** Signals that importing exported content (e.g. an ABAP export) into a Git repository failed. */
public class GitBridgeException extends Exception {

	private static final long serialVersionUID = 1L;

	public GitBridgeException(String message) {
		super(message);
	}

	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}

	public GitBridgeException(Throwable cause) {
		super(cause);
	}
}
