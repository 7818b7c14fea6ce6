/*
 * Attaches LegacyServiceFilter only to resource methods that LegacyApiUtils reports as legacy, so
 * all other endpoints run without that filter.
 */
package com.melnevo.service.framework.impl.versioning;

import com.melnevo.service.framework.util.LegacyApiUtils;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

/**
 * Registers the {@link LegacyServiceFilter} for all legacy service methods.
 */
@Provider
public class LegacyServiceFeature implements DynamicFeature {

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext featureContext) {
		if (LegacyApiUtils.isLegacyApi(resourceInfo.getResourceMethod())) {
			featureContext.register(LegacyServiceFilter.class);
		}
	}
}
