/*
 * Gives the raw Enum class, as opposed to a concrete enum type, a plain string schema with no list
 * of allowed values.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

/**
 *  Supports {@link Enum}.
 */
/* package */ class EnumSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// A concrete enum has its own class, so this holds only for a type declared as Enum
		// itself, raw or parameterized.
		return Utils.getRawType(type).equals(Enum.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, ICustomSchemaProvider.Context context) {
		return new StringSchema();
	}

}
