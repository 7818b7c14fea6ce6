package com.melnevo.service.framework.impl.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;
import com.melnevo.service.framework.versioning.PublicApi;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Automatically disables deprecated service endpoints that are annotated with {@link PublicApi}, sets the appropriate
 * HTTP statuses and displays warnings or errors in the log.
 */
@Provider
public class AutoDisablingDeprecatedVersionFeature implements DynamicFeature {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		// Decided once per resource method at startup; non-deprecated methods get no filter and no
		// per-request cost.
		PublicApi publicApi = resourceInfo.getResourceMethod().getAnnotation(PublicApi.class);
		if (publicApi != null && ServiceAnnotationUtils.isDeprecated(publicApi)) {
			context.register(VersionServiceFilter.class);
		}
	}

	/** Filter for public api versioning */
	public static class VersionServiceFilter implements ContainerRequestFilter {

		@Context
		private ResourceInfo resourceInfo;

		@Override
		public void filter(ContainerRequestContext requestContext) throws IOException {
			// Only registered for methods carrying a deprecated PublicApi, so the annotation is
			// present here.
			EMelnevoVersion deprecatedVersion =
					resourceInfo.getResourceMethod().getAnnotation(PublicApi.class).deprecatedSince();
			// Log severity rises with how many major versions have passed since deprecation; a
			// difference of 2 or more is ERROR.
			Level level = switch (EMelnevoVersion.CURRENT_VERSION.getMajor() - deprecatedVersion.getMajor()) {
				case 0 -> // Deprecated in the current major version.
						Level.INFO;
				case 1 -> // Deprecated in the previous major version.
						Level.WARN;
				default -> // Deprecated in an older major version.
						Level.ERROR;
			};
			LOGGER.log(level,
					"Service {} {} is deprecated since Melnevo v{} and will be removed in a future version. Please refer to the API Reference for alternatives.",
					requestContext.getMethod(), requestContext.getUriInfo().getPath(), deprecatedVersion);

			// Only disable endpoints deprecated before the minimum supported API version, unless re-enabled.
			if (EMelnevoVersion.MIN_SUPPORTED_API_VERSION.compareTo(deprecatedVersion) > 0
					&& !EFeatureToggle.ENABLE_DEPRECATED_API.isEnabled()) {
				LOGGER.error(
						"Service is disabled by default. To temporarily re-enable it, set the system property '{}' to 'true'.",
						EFeatureToggle.ENABLE_DEPRECATED_API.getId());
				// 410 Gone distinguishes a removed endpoint from the 404 used for legacy services.
				requestContext.abortWith(Response.status(Response.Status.GONE).build());
			}
		}
	}
}
