package com.melnevo.core.accounts;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Older name of the {@link ExternalAccountIndex}; it inherits the index annotation and therefore opens the same
 * store. Only {@link ExternalAccountIndex} must be registered in the global schema.
 */
public class ExternalCredentialsIndex extends ExternalAccountIndex {

	/** The index name. */
	public static final String INDEX_NAME = ExternalAccountIndex.INDEX_NAME;

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}
}
