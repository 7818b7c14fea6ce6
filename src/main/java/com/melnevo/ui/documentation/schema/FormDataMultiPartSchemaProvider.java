/*
 * Claims the multipart form type and returns null for it, so the documentation contains no schema
 * for such parameters.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Supports {@link FormDataMultiPart} by producing no schema.
 */
/* package */ class FormDataMultiPartSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Exact class equality; subclasses are not claimed.
		return Utils.getRawType(type).equals(FormDataMultiPart.class);
	}

	@Override
	public @Nullable Schema<?> schemaFor(AnnotatedType type, Context context) {
		// CustomModelResolver returns this null directly instead of falling back to Swagger, so
		// the type is never inspected further.
		return null;
	}
}
