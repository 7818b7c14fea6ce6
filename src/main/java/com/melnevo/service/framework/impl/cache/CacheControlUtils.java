package com.melnevo.service.framework.impl.cache;

import com.melnevo.service.framework.cache.Cache;

import jakarta.ws.rs.core.CacheControl;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for initializing {@link CacheControl} headers.
 */
final class CacheControlUtils {

	/** Constructor. */
	private CacheControlUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Constructs the {@link CacheControl} from a {@link Cache} annotation. */
	/*package*/ static CacheControl initCacheControl(Cache cache) {
		CacheControl cacheControl = new CacheControl();
		if (cache.isPrivate()) {
			cacheControl.setPrivate(true);
		}
		// A negative maxAge such as -1 means no max-age directive is written; 0 is written as
		// max-age=0.
		if (cache.maxAge() > -1) {
			cacheControl.setMaxAge(cache.maxAge());
		}
		cacheControl.setMustRevalidate(cache.mustRevalidate());
		cacheControl.setNoStore(cache.noStore());
		cacheControl.setNoTransform(cache.noTransform());
		return cacheControl;
	}

	/** Initializes a CacheControl that disables caching. */
	/*package*/ static CacheControl initNoCacheControl() {
		// Only no-cache is set; other directives keep their CacheControl defaults.
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
		return cacheControl;
	}
}
