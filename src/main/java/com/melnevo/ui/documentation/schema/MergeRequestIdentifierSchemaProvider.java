/*
 * Replaces the schema of MergeRequestIdentifier with a described string, but only when the value
 * is bound as a path or query parameter.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * Supports {@link MergeRequestIdentifier}
 */
/* package */ class MergeRequestIdentifierSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Both checks must hold; in a body or response the type is not claimed and goes to the
		// remaining providers and then Swagger's own resolution.
		return Utils.isPathOrQueryParameter(type) && Utils.getRawType(type).equals(MergeRequestIdentifier.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		return new StringSchema()
				.description(
						"A merge request identifier, which consists of a connector ID and a merge request number seperated by a slash");
	}
}
