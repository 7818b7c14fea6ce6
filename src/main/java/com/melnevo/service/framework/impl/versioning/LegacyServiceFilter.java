package com.melnevo.service.framework.impl.versioning;

import com.melnevo.service.framework.versioning.ILegacyUsageDataProvider;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Automatically logs calls to legacy services and disables them by default.
 */
public class LegacyServiceFilter implements ContainerRequestFilter {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Set once and never reset, so it reports whether any legacy call happened since class load;
	 * volatile so that the write is visible to threads reading it.
	 */
	private static volatile boolean legacyServiceUsed = false;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Marked as used even when the call is then rejected below.
		legacyServiceUsed = true;
		LOGGER.error(
				"Service {} {} is deprecated. It will be removed in an upcoming version. Please refer to the API reference for alternatives.",
				requestContext.getMethod(), requestContext.getUriInfo().getPath());

		if (!EFeatureToggle.ENABLE_LEGACY_API.isEnabled()) {
			LOGGER.error("Service is disabled. To temporarily re-enable it, set the system property '{}' to 'true'.",
					EFeatureToggle.ENABLE_LEGACY_API.getId());
			// Disabled legacy services answer 404, as if they did not exist.
			requestContext.abortWith(Response.status(Response.Status.NOT_FOUND).build());
		}
	}

	/**
	 * Provides info on whether or not a legacy service was used
	 */
	public static class LegacyUsageDataProvider implements ILegacyUsageDataProvider {

		@Override
		public boolean wasLegacyServiceUsed() {
			return legacyServiceUsed;
		}
	}
}
