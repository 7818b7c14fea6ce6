package com.melnevo.service.tests;

import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;

/**
 * ETag contributor for responses that depend on the stored test queries of a project: contributes the last change of
 * the test query index.
 */
public class TestQueriesLastUpdatedContributor extends IndexLastChangeContributor {

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo, ContainerRequestContext requestContext)
			throws Exception {
		return StoredQueryIndex.openIndex(serviceInfo.getProjectStorageSystem(),
				StoredQueryIndex.EStoredQueryType.TEST);
	}
}
