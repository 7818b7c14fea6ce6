package com.melnevo.service.findings;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Contributes the last change of the finding blacklist index (at the requested commit) to the ETag, so cached
 * findings responses are invalidated when findings are flagged or unflagged.
 */
public class FindingBlacklistIndexLastChangeContributor extends IndexLastChangeContributor {

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo, ContainerRequestContext requestContext)
			throws Exception {
		return serviceInfo.getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(serviceInfo, requestContext));
	}
}
