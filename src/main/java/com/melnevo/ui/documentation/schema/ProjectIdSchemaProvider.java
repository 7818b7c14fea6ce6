/*
 * Documents both project-id types as strings constrained by PublicProjectId's project-id regex,
 * with a fixed description.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Supports {@link IProjectId} and {@link PublicProjectId}
 */
/* package */ class ProjectIdSchemaProvider implements ICustomSchemaProvider {

	/**
	 * Membership is by exact class, so another class implementing IProjectId is not claimed unless
	 * it is one of these two.
	 */
	private static final Set<Class<?>> SUPPORTED_TYPES = Set.of(IProjectId.class, PublicProjectId.class);

	@Override
	public boolean supports(AnnotatedType type) {
		return SUPPORTED_TYPES.contains(Utils.getRawType(type));
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		// The interface and the concrete class receive the identical schema, so both look the same
		// in the generated documentation.
		return new StringSchema()
				.pattern(PublicProjectId.PROJECT_ID_REGEX.pattern())
				.description("The project ID.");
	}
}
