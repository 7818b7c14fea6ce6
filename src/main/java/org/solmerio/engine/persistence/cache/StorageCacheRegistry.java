package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/** Creates the cache providers of the server. */
public final class StorageCacheRegistry {

	private StorageCacheRegistry() {
		// static factory
	}

	/** Creates a cache provider whose invalidations go through the given broker. */
	public static StorageCacheProvider createCacheProvider(IMessageBroker messageBroker) {
		return new StorageCacheProvider(messageBroker);
	}
}
