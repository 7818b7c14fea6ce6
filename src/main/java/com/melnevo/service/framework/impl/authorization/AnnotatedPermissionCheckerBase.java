package com.melnevo.service.framework.impl.authorization;

import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for checking a permission annotation on the rest method.
 */
/*package*/ abstract class AnnotatedPermissionCheckerBase<T extends Annotation> {

	/**
	 * The annotation type this checker reacts to; methods without it are not checked by this
	 * instance.
	 */
	private final Class<T> annotationClass;

	/** Injected the {@link ResourceInfo} object. */
	protected ResourceInfo resourceInfo;

	/**
	 * The URI of the requested resource.
	 */
	private UriInfo uriInfo;

	/**
	 * The service info.
	 */
	protected IMelnevoServiceInfo serviceInfo;

	protected AnnotatedPermissionCheckerBase(Class<T> annotationClass) {
		this.annotationClass = annotationClass;
	}

	/** Performs the check and throws permission errors if the user has insufficient permissions. */
	public void check(ResourceInfo resourceInfo, UriInfo uriInfo,
						   IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Stored in fields so subclasses and getPathOrQueryParameters can reach the request state
		// during checkPermission; the instance is shared across requests through the filter.
		this.resourceInfo = resourceInfo;
		this.uriInfo = uriInfo;
		this.serviceInfo = serviceInfo;

		Optional<T> annotation = ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, annotationClass);

		// Without the annotation on the method, this checker does nothing and the request passes
		// as far as it is concerned.
		if (annotation.isPresent()) {
			checkPermission(annotation.get());
		}
	}

	protected abstract void checkPermission(T annotation) throws StorageException;

	/**
	 * Get a list of path or query parameters if exactly one is provided.
	 *
	 * @param pathParameterName path parameters to search
	 * @param queryParameterName query parameters to search
	 */
	protected List<String> getPathOrQueryParameters(String pathParameterName, String queryParameterName) {
		// Exactly one of the two names must be non-empty; both empty or both set fails the
		// assertion.
		CCSMAssert.isTrue(pathParameterName.isEmpty() ^ queryParameterName.isEmpty(),
				"Either a path or a query parameter must be given to check permissions on.");

		if (!pathParameterName.isEmpty()) {
			MultivaluedMap<String, String> pathParameters = uriInfo.getPathParameters();
			if (pathParameters.containsKey(pathParameterName)) {
				// Returns every value of the parameter, so a repeated parameter yields several
				// entries that callers each check.
				return pathParameters.get(pathParameterName);
			}

			// A missing parameter means the annotation does not match the endpoint, so this is
			// reported as a server error, not a client error.
			throw new InternalServerErrorException(
					"REST endpoint does not contain a " + pathParameterName + " path parameter.");
		}

		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		if (queryParameters.containsKey(queryParameterName)) {
			return queryParameters.get(queryParameterName);
		}

		throw new InternalServerErrorException(
				"REST endpoint does not contain a " + queryParameterName + " query parameter.");
	}
}
