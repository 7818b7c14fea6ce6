package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Indicates that the repository index for the given commit cannot be calculated
 * with its parents but only starting with a new root revision.
 */
public class RepositoryNeedsRescheduleException extends RepositoryException {
	/**
	 * The class adds no fields, so its serialized form is that of RepositoryException.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. For description, see {@link Exception#Exception(Throwable)}. */
	public RepositoryNeedsRescheduleException(Throwable cause) {
		super(cause);
	}

	/** Constructor. For description, see {@link Exception#Exception(String)}. */
	public RepositoryNeedsRescheduleException(String message) {
		super(message);
	}

}
