package com.melnevo.core.utils;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Signals that a commit given in a request could not be resolved to a commit of the project (e.g. a timestamp before
 * the first commit of the branch). Services answer it with 404.
 */
public class UnresolvableCommitDescriptorException extends StorageException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnresolvableCommitDescriptorException(String message) {
		super(message);
	}
}
