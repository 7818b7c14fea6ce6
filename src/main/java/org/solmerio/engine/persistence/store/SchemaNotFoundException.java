package org.solmerio.engine.persistence.store;

/** Thrown if a storage system holds no index schema. */
public class SchemaNotFoundException extends StorageException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SchemaNotFoundException(String message) {
		super(message);
	}
}
