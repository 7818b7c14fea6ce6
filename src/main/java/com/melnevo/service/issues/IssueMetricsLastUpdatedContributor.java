/*
 * Reports when the project's issue metric index last changed, by opening that index for the
 * inherited last-change logic on each request.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueMetricIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import com.melnevo.service.framework.IMelnevoServiceInfo;

public class IssueMetricsLastUpdatedContributor extends IndexLastChangeContributor {

	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo info,
			ContainerRequestContext requestContext) throws Exception {
		// Opens the index through the service info's project storage; the request context is not
		// used.
		return info.getProjectStorageSystem().openProjectIndex(IssueMetricIndex.class, null);
	}

}
