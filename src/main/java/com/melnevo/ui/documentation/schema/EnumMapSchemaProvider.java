/*
 * Turns a map with enum keys into an object schema that has one property per enum constant name,
 * each pointing to the schema resolved for the map's value type.
 */
package com.melnevo.ui.documentation.schema;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.MapType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Supports maps with {@link Enum} keys.
 */
/* package */ class EnumMapSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Only Jackson MapType instances match; a map given as a plain Class or a
		// java.lang.reflect ParameterizedType is not recognised here.
		return type.getType() instanceof MapType mapType && mapType.getKeyType().isEnumType();
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, ICustomSchemaProvider.Context context) {
		MapType mapType = ((MapType) type.getType());
		JavaType valueType = mapType.getContentType();

		ObjectSchema enumMapSchema = new ObjectSchema();
		// Resolving through the context re-enters CustomModelResolver, so the value type can
		// itself be handled by another provider; resolveAsRef(true) asks for a reference rather
		// than an inlined schema.
		Schema<?> items = context.resolve(new AnnotatedType()
				.type(valueType)
				.resolveAsRef(true));

		String[] names = EnumUtils.names(mapType.getKeyType().getRawClass().asSubclass(Enum.class));
		for (String name : names) {
			// The one items instance is shared by all keys, e.g. an enum with constants A and B
			// yields properties A and B with the same schema object.
			enumMapSchema.addProperty(name, items);
		}

		return enumMapSchema;
	}
}
