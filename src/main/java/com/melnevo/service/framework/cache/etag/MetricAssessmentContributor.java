/*
 * Derives an ETag fragment from the metric threshold configuration by hashing its content with
 * xxhash64 and printing the resulting long as hex.
 */
package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

public class MetricAssessmentContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		// Negative hashes print as unsigned hex, with no minus sign.
		return Long.toHexString(
				XXHashUtils.xxhash64(MetricThresholdConfigurationIndex.createContentHash(serviceInfo)));
	}

}
