/*
 * Documents UnresolvedBaseline path or query parameters as free-form strings with no pattern, only
 * a description naming the two accepted forms.
 */
package com.melnevo.ui.documentation.schema;

import com.melnevo.index.code_change.UnresolvedBaseline;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

/**
 * Supports {@link UnresolvedBaseline}
 */
/* package */ class UnresolvedBaselineSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Outside path and query parameters, e.g. in a request body, the type is not claimed and
		// Swagger resolves it normally.
		return Utils.isPathOrQueryParameter(type) && Utils.getRawType(type).equals(UnresolvedBaseline.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		return new StringSchema()
				.description(
						"A baseline given either as a timestamp in milliseconds since 1970 or as the name of a baseline");
	}
}
