package com.melnevo.core.tfs;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Signals a failed interaction with an Azure DevOps / Team Foundation Server. It is a {@link RepositoryException}, so
 * the TFS retrievers hand it on as a failure of the repository.
 */
public class TfsException extends RepositoryException {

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
