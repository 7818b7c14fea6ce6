package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;

/** Capability of a store that abbreviates strings with the abbreviation table of its storage system. */
public interface IAbbreviationStoreCapability {

	/** Returns the abbreviator. */
	IStorageAbbreviator abbreviator();
}
