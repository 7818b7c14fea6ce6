/*
 * Gives its ETag-based base class the project's IssueQueryIndex, so that index's last change shows
 * when issue queries were updated.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueQueryIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import com.melnevo.service.framework.IMelnevoServiceInfo;

public class IssueQueriesLastUpdatedContributor extends IndexLastChangeContributor {

	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		// The request context is not consulted; the index is opened from the project storage with
		// a null second argument.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(IssueQueryIndex.class, null);
	}

}
