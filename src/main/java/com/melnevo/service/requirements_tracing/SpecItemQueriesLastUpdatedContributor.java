/*
 * Gives the cache ETag contributor base the spec item query index of the current project, and the
 * base reads that index's last change.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/**
 * This CacheETagContributor returns the last date when the {@link SpecItemQueryIndex} was
 * updated.
 */
public class SpecItemQueriesLastUpdatedContributor extends IndexLastChangeContributor {

	/**
	 * The request context goes unused because the index is chosen only through the project's
	 * storage system in the service info.
	 */
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
														ContainerRequestContext requestContext)
			throws Exception {
		// Opens the index of the requesting project only, so other projects' updates do not touch
		// this value.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(SpecItemQueryIndex.class, null);
	}

}
