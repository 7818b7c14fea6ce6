package org.solmerio.engine.persistence.cache;

/**
 * Base class of caches of data derived from a storage system. Access goes through a {@link SynchronizedCacheAccess},
 * which also invalidates the cache when the data changes (on any server).
 */
public abstract class StorageCacheBase {

	/** Drops all cached data; called while holding the lock of the cache. */
	public abstract void invalidateThreadSafe();
}
