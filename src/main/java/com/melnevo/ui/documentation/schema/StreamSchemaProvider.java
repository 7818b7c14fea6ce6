/*
 * Documents a Stream as if it were a List of its element type, by rewriting the type and resolving
 * the result through the context.
 */
package com.melnevo.ui.documentation.schema;

import com.fasterxml.jackson.databind.JavaType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * Supports {@link Stream}.
 */
/* package */ class StreamSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		return Utils.getRawType(type).equals(Stream.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		Type contentType = switch (type.getType()) {
			// Reflective generic type: the first type argument is the element, e.g. Stream<String>
			// becomes String.
			case ParameterizedType parameterizedType -> parameterizedType.getActualTypeArguments()[0];
			// Jackson type: its content type is taken as the element type.
			case JavaType javaType -> javaType.getContentType();
			// Raw Stream class or any other form falls back to Object, giving List<Object>.
			default -> Object.class;
		};

		ParameterizedType rewrittenType = TypeUtils.parameterize(List.class, contentType);

		// The rewritten List goes through the full resolver again, including providers, with
		// resolveAsRef(true) asking for references instead of inlined schemas.
		return context.resolve(new AnnotatedType(rewrittenType).resolveAsRef(true));
	}
}
