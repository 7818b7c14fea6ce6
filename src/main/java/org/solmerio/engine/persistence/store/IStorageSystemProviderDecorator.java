package org.solmerio.engine.persistence.store;

/** Wraps a storage system provider to add behavior, e.g. monitoring or transactions. */
@FunctionalInterface
public interface IStorageSystemProviderDecorator {

	/** Returns the decorated provider. */
	IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider);
}
