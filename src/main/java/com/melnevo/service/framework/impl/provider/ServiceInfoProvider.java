/*
 * Builds a per-request service info after resource matching and attaches it to the request context
 * through ServiceInfoFactory. The filter combines the project taken from the request, the
 * authenticated user, the forwarded base URI, the injected profiler and a cache configuration
 * derived from ReadCacheEnabled annotations, then asks the static service context to construct the
 * instance. Storage failures during construction are mapped to HTTP errors: a missing schema to
 * 404, any other storage problem to 500.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.core.user.User;
import com.melnevo.service.framework.IServiceProfiler;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.NoProjectStorageSystem;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.impl.factory.ServiceInfoFactory;
import com.melnevo.service.framework.impl.logging.ServiceLogHandlerUtils;
import com.melnevo.service.framework.impl.util.ForwardedHeaderUtils;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.net.URI;
import java.util.Objects;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Request provider that creates a service info for the current request and the corresponding configuration for the
 * service info instances to be created.
 */
@Provider
@Priority(1002)
public class ServiceInfoProvider implements ContainerRequestFilter {

	/**
	 * The static context that is used to create {@link IMelnevoServiceInfo}s specific to the current request.
	 */
	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private ResourceInfo resourceInfo;

	@Context
	private IServiceProfiler serviceProfiler;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// The project is determined outside the try block so that the 404 message can name it.
		IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
		try {
			User user = AuthenticationFilter.getUser(requestContext);
			URI baseUri = ForwardedHeaderUtils.getBaseUri(requestContext);

			// A NoProjectStorageSystem annotation on the matched resource method is passed on as a
			// flag; without it the flag is false.
			boolean noProjectStorageSystem = ServiceAnnotationUtils
					.getMethodAnnotation(resourceInfo, NoProjectStorageSystem.class).isPresent();

			IMelnevoServiceInfo serviceInfo = staticServiceContext.constructServiceInfo(projectId, user,
					serviceProfiler, buildCacheConfiguration(resourceInfo), noProjectStorageSystem, baseUri);

			ServiceInfoFactory.attachTo(requestContext, serviceInfo);
		} catch (SchemaNotFoundException e) {
			// Missing projects and missing permissions share one message, so the response does not
			// distinguish the two cases.
			throw new NotFoundException("Project " + projectId + " doesn't exist or you don't have the necessary " +
					"permissions!", e);
		} catch (StorageException e) {
			throw new InternalServerErrorException("Could not create service due to storage problems: " + e.getMessage(), e);
		}
	}

	private static StorageCacheConfiguration buildCacheConfiguration(ResourceInfo resourceInfo) {
		// The method is checked before the class and findFirst stops at the first ReadCacheEnabled
		// found, so a method annotation overrides the class one. Example: class annotated, method
		// not, uses the class's maximumStoreCacheSize; neither annotated gives NO_CACHING.
		return Stream.of(resourceInfo.getResourceMethod(), resourceInfo.getResourceClass())
				.map(info -> info.getAnnotation(ReadCacheEnabled.class))
				.filter(Objects::nonNull)
				.findFirst()
				.map(
						readCacheEnabled -> new StorageCacheConfiguration(true, true,
								readCacheEnabled.maximumStoreCacheSize()))
				.orElse(StorageCacheConfiguration.NO_CACHING);
	}
}
