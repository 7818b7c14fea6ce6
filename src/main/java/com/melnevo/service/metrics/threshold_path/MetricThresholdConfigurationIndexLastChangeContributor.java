/*
 * Only openIndex is overridden here, so the part this class decides is which index's change
 * tracking feeds the response ETag.
 */
package com.melnevo.service.metrics.threshold_path;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/** Contributes the last change of the threshold configurations to the ETag, so that cached assessments expire. */
public class MetricThresholdConfigurationIndexLastChangeContributor extends IndexLastChangeContributor {

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		// The index is opened from the global storage system, and the request context is not read,
		// so every request gets the same threshold configuration index.
		return serviceInfo.getGlobalStorageSystem().openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}
}
