/*
 * Describes every occurrence of CompactLines as an array of unique integers, without resolving
 * anything further through the context.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.Schema;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Supports {@link CompactLines}
 */
/* package */ class CompactLinesSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Matches only the exact class, whether given as a Class, a parameterized type or a
		// Jackson JavaType, since Utils reduces all three to the raw class.
		return Utils.getRawType(type).equals(CompactLines.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		// The item schema carries no bounds; uniqueItems(true) states only that no integer occurs
		// twice.
		return new ArraySchema()
				.items(new IntegerSchema())
				.uniqueItems(true);
	}
}
