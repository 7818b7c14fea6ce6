package org.solmerio.engine.index.shared;

/** Signals that a repository (e.g. a version control system) could not be read. */
public class RepositoryException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
