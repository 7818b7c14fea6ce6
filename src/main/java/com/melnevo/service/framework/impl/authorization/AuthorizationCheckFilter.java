/*
 * Runs each request through a fixed list of annotation-driven permission checkers at JAX-RS
 * authorization priority, before the resource method is called. Each checker looks for its own
 * annotation on the matched resource method and, only when it is present, checks the caller's
 * permissions through the injected service info. A refusal or a missing entity surfaces as a
 * JAX-RS exception that ends the request.
 */
package com.melnevo.service.framework.impl.authorization;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * WS-RS filter that checks permissions for the currently calling user.<br>
 * The checks are performed specified by different annotations.
 */
@Priority(Priorities.AUTHORIZATION)
public class AuthorizationCheckFilter implements ContainerRequestFilter {

	@Context
	private IMelnevoServiceInfo serviceInfo;

	/** Injected the {@link ResourceInfo} object. */
	@Context
	private ResourceInfo resourceInfo;

	/**
	 * The URI of the requested resource.
	 */
	@Context
	private UriInfo uriInfo;

	private final ArrayList<AnnotatedPermissionCheckerBase<?>> permissionCheckers = new ArrayList<>();


	/** Constructor. */
	public AuthorizationCheckFilter() {
		// Checkers run in this order, so the first exception ends the request: project checks
		// happen before global, user, basic and complex ones.
		permissionCheckers.add(new ProjectPermissionChecker());
		permissionCheckers.add(new GlobalPermissionChecker());
		permissionCheckers.add(new UserPermissionChecker());
		permissionCheckers.add(new BasicPermissionChecker());
		permissionCheckers.add(new ComplexPermissionChecker());
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		try {
			for (AnnotatedPermissionCheckerBase<?> permissionChecker : permissionCheckers) {
				permissionChecker.check(resourceInfo, uriInfo, serviceInfo);
			}
		} catch (StorageException e) {
			// Storage failures while resolving permissions are not permission errors, so they are
			// turned into a 500 response.
			throw new InternalServerErrorException(e);
		}
	}

}
