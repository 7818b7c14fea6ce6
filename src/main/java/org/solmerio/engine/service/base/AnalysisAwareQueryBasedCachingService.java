package org.solmerio.engine.service.base;

import java.util.Map;

import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.digest.Digester;

/**
 * A base class for REST services that cache based on the revision currently
 * being analyzed (i.e. for all queries not asking for a specific revision), the
 * target and the parameters of the query.
 */
@Cache(maxAge = AnalysisAwareQueryBasedCachingService.MAX_CACHE_TIME_SECONDS, eTagContributors = {
		AnalysisStateContributor.class, RequestContributor.class })
public abstract class AnalysisAwareQueryBasedCachingService extends
		SolmeRioServiceBase implements ICacheableService {

	/**
	 * Some query responses are not cacheable because they depend upon other
	 * private resources that are not part of the cache ID (e.g. the status of
	 * the disc). So while we want to cache the output in general, we never want
	 * to return this cached values.
	 */
	public static final int MAX_CACHE_TIME_SECONDS = 1;

	// The hash combines the analysis state, the target and every parameter, so a new analysis
	// state or any changed parameter yields a different hash and the cached response is not
	// reused.
	@Override
	public String generateContentHash(HttpQuery query)
			throws StorageException, BadRequestException {
		ProjectAnalysisProgressIndex index = openProjectIndex(
				ProjectAnalysisProgressIndex.class, null);
		StringBuilder etagBuilder = new StringBuilder(
				index.getAnalysisStateEtag());
		etagBuilder.append(query.getTarget());
		Map<String, String[]> parameterMap = query.getParameters();
		// Keys and values are appended without separators, so for example "a"="bc" and "ab"="c"
		// produce the same input string and the same digest.
		for (String key : parameterMap.keySet()) {
			etagBuilder.append(key);
			for (String value : parameterMap.get(key)) {
				etagBuilder.append(value);
			}
		}
		// MD5 is used only to shorten the concatenated string into a fixed-length hash.
		return Digester.createMD5Digest(etagBuilder.toString());
	}

	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// The same one-second limit applies to every query; subclasses may override it.
		return MAX_CACHE_TIME_SECONDS;
	}
}
