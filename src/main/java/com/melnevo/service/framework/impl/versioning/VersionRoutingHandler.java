package com.melnevo.service.framework.impl.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;

/**
 * Iterates through all the endpoints and:
 * <ol>
 *     <li>Adds default produced/consumed media types where none are declared.</li>
 *     <li>Associates all the relevant versioned media types with endpoints annotated with {@link PublicApi}
 *     (considering the starting version specified in {@link PublicApi})</li>
 *     <li>Register all the produced media types in a static <strong>mutable</strong> set for later reference.</li>
 * </ol>
 */
@Provider
public class VersionRoutingHandler implements ModelProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Concurrent set because model processing may run for sub-resources at request time while
	 * others read it.
	 */
	private static final Set<MediaType> ALL_PRODUCED_MEDIA_TYPES = new CopyOnWriteArraySet<>();

	/**
	 * Returns all registered media types produced as HTTP responses. For endpoints not annotated with
	 * {@link PublicApi}, wildcard media types are left out.
	 */
	static UnmodifiableSet<MediaType> getAllVersionedProducedMediaTypes() {
		return CollectionUtils.asUnmodifiable(ALL_PRODUCED_MEDIA_TYPES);
	}

	@Override
	public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
		return modifyResourceModel(resourceModel, false);
	}

	private static ResourceModel modifyResourceModel(ResourceModel resourceModel, boolean subResourceModel) {
		ResourceModel.Builder newResourceModelBuilder = new ResourceModel.Builder(subResourceModel);
		for (Resource resource : resourceModel.getResources()) {
			newResourceModelBuilder.addResource(modifyResource(resource));
		}
		return newResourceModelBuilder.build();
	}

	/**
	 * Adds default and versioned media types to all methods of the given resource and, recursively, its child
	 * resources.
	 */
	private static Resource modifyResource(Resource resource) {
		Resource.Builder resourceBuilder = Resource.builder(resource);
		// Resource locators are only checked, never rewritten.
		checkForSubResourceLocator(resource);

		for (ResourceMethod method : resource.getResourceMethods()) {
			ResourceMethod.Builder builder = resourceBuilder.updateMethod(method);
			// Defaults are added before versioning, but appendVersionedMediaTypes reads the
			// unmodified method, so it infers its own types.
			appendDefaultMediaTypes(method, builder);
			Optional<PublicApi> publicApiAnnotation = ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class,
					method.getInvocable().getDefinitionMethod());

			if (publicApiAnnotation.isEmpty()) {
				ResourceMethod built = builder.build();
				// Built only to read the final produced types including defaults; the builder
				// itself is still used via resourceBuilder.
				registerProducedMediaTypes(built.getProducedTypes(), built, false);
			} else {
				appendVersionedMediaTypes(builder, method, publicApiAnnotation.get());
			}
		}

		for (Resource childResource : resource.getChildResources()) {
			resourceBuilder.replaceChildResource(childResource, modifyResource(childResource));
		}
		return resourceBuilder.build();
	}

	private static void checkForSubResourceLocator(Resource resource) {
		ResourceMethod resourceLocator = resource.getResourceLocator();
		if (resourceLocator != null) {
			Method definitionMethod = resourceLocator.getInvocable().getDefinitionMethod();
			Optional<PublicApi> publicApiAnnotation = ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class,
					definitionMethod);
			if (publicApiAnnotation.isPresent()) {
				// sub-resource locators are not updated here, so only warn about them
				LOGGER.warn("@PublicApi is not supported on sub-resource locator: {}", definitionMethod);
			}
		}
	}

	private static void appendDefaultMediaTypes(ResourceMethod method, ResourceMethod.Builder builder) {
		Method definitionMethod = method.getInvocable().getDefinitionMethod();

		if (method.getProducedTypes().isEmpty()) {
			builder.produces(VersionedMediaTypeUtils.getDefaultProducedMediaTypes(definitionMethod));
		}

		if (method.getConsumedTypes().isEmpty()) {
			builder.consumes(VersionedMediaTypeUtils.getDefaultConsumedMediaTypes(definitionMethod));
		}
	}

	private static void appendVersionedMediaTypes(ResourceMethod.Builder builder, ResourceMethod method,
			PublicApi publicApiAnnotation) {
		List<MediaType> producedTypes = method.getProducedTypes();
		if (producedTypes.isEmpty()) {
			producedTypes = VersionedMediaTypeUtils.getInferredProducedTypesFromReturnType(
					method.getInvocable().getDefinitionMethod());
		}
		// Registers the plain unversioned types; wildcards fail here because they cannot be
		// versioned.
		registerProducedMediaTypes(producedTypes, method, true);
		// The versioned types are added alongside the declared ones.
		builder.produces(convertToVersionedMediaTypes(publicApiAnnotation, producedTypes));
	}

	private static void registerProducedMediaTypes(Collection<MediaType> producedTypes, ResourceMethod method,
			boolean failOnWildcard) {
		if (failOnWildcard) {
			CCSMAssert.isFalse(producedTypes.stream()
							.anyMatch(mediaType -> mediaType.isWildcardType() || mediaType.isWildcardSubtype()),
					() -> "Method %s produces a wildcard type. This is not supported for versioned services, please use concrete types.".formatted(
							method.getInvocable().getDefinitionMethod()));
		} else {
			// Wildcards are silently dropped for non-public endpoints instead of failing.
			producedTypes = CollectionUtils.filter(producedTypes,
					type -> !type.isWildcardType() && !type.isWildcardSubtype());
		}
		ALL_PRODUCED_MEDIA_TYPES.addAll(producedTypes);
	}

	/**
	 * Converts the given {@link MediaType}s to versioned media types for every {@link EMelnevoVersion} starting at
	 * the annotation's {@code since} version and stopping before its {@code deprecatedSince} version.
	 * <p>
	 * ⚠️ Be mindful of the fact that {@link EMelnevoVersion#next()} might return versions beyond the
	 * {@code deprecatedSince} version. This is why a specific check for that value is performed, to ensure it is respected.
	 */
	private static Set<MediaType> convertToVersionedMediaTypes(PublicApi publicApiAnnotation,
			List<MediaType> mediaTypes) {
		Set<MediaType> versionedMediaTypes = new HashSet<>();

		EMelnevoVersion version = publicApiAnnotation.since();
		// Runs at least once, so the since version is always included, even if it equals
		// deprecatedSince.
		do {
			versionedMediaTypes.addAll(VersionedMediaTypeUtils.convertToVersionedMediaTypes(mediaTypes, version));
			version = version.next().orElse(null);
		} while (version != null && version != publicApiAnnotation.deprecatedSince());

		return versionedMediaTypes;
	}

	@Override
	public ResourceModel processSubResource(ResourceModel subResourceModel, Configuration configuration) {
		return modifyResourceModel(subResourceModel, true);
	}

}
