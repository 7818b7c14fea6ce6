package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/** Exception raised when reading from or writing to the storage fails. */
public class StorageException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public StorageException(Throwable cause) {
		super(cause);
	}
}
