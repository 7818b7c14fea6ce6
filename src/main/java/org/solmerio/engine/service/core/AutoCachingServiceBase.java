package org.solmerio.engine.service.core;

import com.melnevo.service.framework.impl.cache.CacheConfiguration;

import jakarta.enterprise.inject.spi.CDI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;

/**
 * {@link SolmeRioServiceBase} that automatically introduces caching with the
 * following behavior:
 * <ul>
 * <li>We calculate a content hash for each request. Note that the goal is to
 * minimize calculation time, as opposed to storage space. In order to
 * calculate this information, the entire request result needs to be
 * created.</li>
 * <li>We consider a request matching, if its cache key matches.</li>
 * <li>For all matching requests, we do not render the result. Instead, the
 * result from the previous request with the same cache key is reused. This is a
 * valid optimization since service results are immutable.</li>
 * </ul>
 * 
 * NOTE: If you change your service implementation, you need to restart
 * Melnevo to ensure that all caches are flushed! Otherwise, outdated results
 * may still be re-used.
 */
public abstract class AutoCachingServiceBase extends SolmeRioServiceBase implements
		ICacheableService {

	/** Cache of content hashes by {@link #getCacheKey(HttpQuery)}. */
	private static final Map<String, String> CONTENT_HASH_CACHE = Collections
			.synchronizedMap(new HashMap<String, String>());

	/** Cache of results by {@link #getCacheKey(HttpQuery)}. */
	private static final Map<String, HttpResult> RESULT_CACHE = Collections
			.synchronizedMap(new HashMap<String, HttpResult>());

	/** {@inheritDoc} */
	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException {
		// Only one recovery attempt is allowed, so an inconsistent cache cannot cause unbounded
		// recursion.
		return processWithRecover(query, true);
	}

	/** Processes the query and tries to recover from inconsistent caches */
	private HttpResult processWithRecover(HttpQuery query,
			boolean recoverFromInconsistentCache) throws ServiceException {
		String cacheKey = ensureCached(query);
		if (cacheKey == null) {
			// no caching possible
			return createResult(query);
		}

		// The two maps are separate synchronized maps with no common lock, so an entry can be
		// present in one and absent from the other.
		HttpResult result = RESULT_CACHE.get(cacheKey);
		if (result == null) {
			// this is actually not possible since we determined
			// that the cache key is present before.
			if (recoverFromInconsistentCache) {
				getLogger().warn(
						"Had unexpected missing information in result cache for "
								+ cacheKey);
				// Both entries are dropped so that the retry recomputes and stores a matching
				// pair.
				CONTENT_HASH_CACHE.remove(cacheKey);
				RESULT_CACHE.remove(cacheKey);
				return processWithRecover(query, false);
			} else {
				getLogger().error(
						"Result recreation failed for " + cacheKey);
				// On the second failure the result is built directly without caching, so the
				// request still gets an answer.
				return createResult(query);
			}
		}
		return result
				.createWithStatusCode(200);
	}

	/** {@inheritDoc} */
	@Override
	public final String generateContentHash(HttpQuery query)
			throws ServiceException {
		String cacheKey = ensureCached(query);
		if (cacheKey == null) {
			// no caching possible
			return null;
		}

		// This can return null if the entry was removed between ensureCached and this lookup.
		return CONTENT_HASH_CACHE.get(cacheKey);
	}

	/**
	 * Ensures that the given request has a cached response. Returns the cache
	 * key. If no caching is possible, <code>null</code> is returned.
	 */
	private String ensureCached(HttpQuery query) throws ServiceException {
		if (CDI.current().select(CacheConfiguration.class).get().isServiceCacheDisabled()) {
			return null;
		}

		// The class name is prefixed so that two services sharing the same target do not share
		// cached results.
		String cacheKey = getClass().getName() + ":" + getCacheKey(query);
		// Concurrent misses on the same key can each build the result; the later put simply
		// overwrites the earlier one.
		if (!CONTENT_HASH_CACHE.containsKey(cacheKey)) {
			HttpResult result = createResult(query);
			// Error responses are never cached, and they are also not returned here, so process
			// builds the result a second time.
			if (result.getStatusCode() != 200) {
				// only cache regular requests
				return null;
			}

			// put in cache
			CONTENT_HASH_CACHE.put(cacheKey, result.calculateContentHash());
			RESULT_CACHE.put(cacheKey, result);
		}
		return cacheKey;
	}

	/** Creates the cache key for the given request. */
	private static String getCacheKey(HttpQuery query) {
		// The key is just the request target, so anything not contained in it, such as the user or
		// headers, does not distinguish cached results.
		return query.getTarget();
	}

	/**
	 * Create result for the given query.
	 * 
	 * @throws ServiceException
	 *             in case of errors.
	 */
	protected abstract HttpResult createResult(HttpQuery query)
			throws ServiceException;

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// we use immutable keys -> can cache for a year
		return 365 * 24 * 60 * 60;
	}
}
