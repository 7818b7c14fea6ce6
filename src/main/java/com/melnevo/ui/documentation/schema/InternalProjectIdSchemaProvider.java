/*
 * Documents InternalProjectId as a UUID-format string with a fixed description, wherever the type
 * appears.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import org.solmerio.engine.index.shared.InternalProjectId;

/**
 * Supports {@link InternalProjectId}
 */
/* package */ class InternalProjectIdSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// No path or query annotation is required, so bodies and responses containing this type
		// get the same UUID schema.
		return Utils.getRawType(type).equals(InternalProjectId.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		return new UUIDSchema()
				.description("The project's internal ID.");
	}
}
