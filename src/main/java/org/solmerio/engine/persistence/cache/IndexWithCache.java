package org.solmerio.engine.persistence.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an index that uses a cache. Its constructor takes the store and a {@link SynchronizedCacheAccess} for the
 * cache class, which the storage system passes when opening the index.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexWithCache {

	/** The class of the cache. */
	Class<? extends StorageCacheBase> value();
}
