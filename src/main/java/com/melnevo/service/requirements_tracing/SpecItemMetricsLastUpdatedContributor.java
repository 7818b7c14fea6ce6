/*
 * Lets the inherited last-change logic track the spec item metric index, the same index that
 * SpecItemMetricsService reads and writes, by opening it from project storage.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemMetricIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/**
 * checks for changes in the {@link SpecItemMetricIndex}
 */
public class SpecItemMetricsLastUpdatedContributor extends IndexLastChangeContributor {

	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo info,
			ContainerRequestContext requestContext) throws Exception {
		// The index comes only from the service info's project storage; the request context is
		// ignored.
		return info.getProjectStorageSystem().openProjectIndex(SpecItemMetricIndex.class, null);
	}

}
