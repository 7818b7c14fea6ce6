package com.melnevo.service.framework.impl.auth;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.authorization.RequiresUserPermission;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

/**
 * {@link DynamicFeature} used to ensure that every resource is annotated with at least one
 * permission annotation (which includes {@link RequiresNoPermission} and {@link RequiresNoLogin}). If a resource is
 * found that contradicts this rule, an
 * {@link IllegalStateException} is thrown
 * resulting in the evaluation of all registered {@link DynamicFeature}s to
 * fail.
 */
@Provider
public class PermissionAnnotationCheckFeature implements DynamicFeature {

	/**
	 * The annotations with which we inspect the resource in order to determine
	 * whether he has a permission annotation set at his methods.
	 */
	private static final Collection<Class<? extends Annotation>> PERMISSION_ANNOTATIONS = Set.of(
			RequiresProjectPermission.class, RequiresGlobalPermission.class, RequiresUserPermission.class,
			RequiresBasicPermission.class, RequiresComplexPermission.class,

			// Needed to make it explicit that no permission is needed
			RequiresNoPermission.class,

			// Needed to make it explicit that no login is needed
			RequiresNoLogin.class);

	/** {@inheritDoc} */
	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		// These generated resources would otherwise fail the check below and abort startup.
		if (AuthServiceFeature.isJerseyOptionsMethodProcessor(resourceInfo)) {
			// The Jersey Options Method processor carries no permission annotations
			return;
		}

		// All annotations are checked rather than stopping at the first hit; the result only says
		// whether any of them is present.
		boolean hasPermissionAnnotation = false;
		for (Class<? extends Annotation> permissionAnnotation : PERMISSION_ANNOTATIONS) {
			hasPermissionAnnotation |= ServiceAnnotationUtils.getMethodAnnotation(
					resourceInfo, permissionAnnotation).isPresent();
		}

		// Throwing from a DynamicFeature fails application setup, so a resource method without any
		// permission annotation stops the server from starting instead of being exposed unchecked.
		if (!hasPermissionAnnotation) {
			throw reportProblemForResource("Service method needs at least one permission annotation: ", resourceInfo);
		}

		// Runs only after the presence check has passed.
		ensureBasicPermissionSpecifiesAnEntity(resourceInfo);
	}

	private static void ensureBasicPermissionSpecifiesAnEntity(ResourceInfo resourceInfo) {
		Optional<RequiresBasicPermission> basicPermission = ServiceAnnotationUtils
				.getMethodAnnotation(resourceInfo, RequiresBasicPermission.class);

		// The equality holds when both parameters are empty or both are set; exactly one of the
		// two must name the entity to check, e.g. a path parameter "project" with an empty query
		// parameter passes.
		if (basicPermission.isPresent()
				&& (basicPermission.get().entityPathParameter().isEmpty()
				== basicPermission.get().entityQueryParameter().isEmpty())) {
			throw reportProblemForResource("Either a path or a query parameter must be given "
					+ "to check permissions on at: ", resourceInfo);
		}
	}

	/**
	 * Reports a problem with the annotation specified for the given resource and
	 * returns an {@link IllegalStateException} which should be thrown by the caller.
	 */
	private static IllegalStateException reportProblemForResource(String message, ResourceInfo resourceInfo) {
		// The resource method is appended so the log and the exception show which endpoint is
		// misannotated.
		String fullMessage = message + resourceInfo.getResourceMethod();
		// Logged as fatal because the exception ends application startup.
		LogManager.getLogger().fatal(fullMessage);
		return new IllegalStateException(fullMessage);
	}
}
