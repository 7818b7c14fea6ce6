package org.solmerio.engine.persistence.cache;

/**
 * How a service request caches storage data.
 *
 * @param cacheIndexes
 *            whether opened indexes are reused within the request.
 * @param cacheReads
 *            whether read values are cached within the request.
 * @param maximumStoreCacheSize
 *            the maximum size of values that are cached.
 */
public record StorageCacheConfiguration(boolean cacheIndexes, boolean cacheReads, long maximumStoreCacheSize) {

	/** Configuration without any caching. */
	public static final StorageCacheConfiguration NO_CACHING = new StorageCacheConfiguration(false, false, 0);
}
